/*
 * Unchecked exception whose message carries either a numeric oid or a room JID, prefixed with oid=
 * or roomJid=.
 */
package com.pelsatix.messenger.dao;

public final class RoomNotFoundInCacheException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RoomNotFoundInCacheException(long oid) {
        super("oid=" + oid);
    }

    public RoomNotFoundInCacheException(String roomJid) {
        super("roomJid=" + roomJid);
    }
}
