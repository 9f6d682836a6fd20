/*
 * Unchecked exception whose message records a group id, in the form oid=42.
 */
package com.pelsatix.messenger.dao;

public final class GroupNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1;

    public GroupNotFoundException(long id) {
        super("oid=" + id);
    }
}
