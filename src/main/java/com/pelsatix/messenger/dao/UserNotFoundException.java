/*
 * Unchecked exception whose message records the given jid.
 */
package com.pelsatix.messenger.dao;

public final class UserNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String jid) {
        // A null jid gives the message "jid=null".
        super("jid=" + jid);
    }
}
