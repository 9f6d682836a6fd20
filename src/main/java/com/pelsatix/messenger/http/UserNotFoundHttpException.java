package com.pelsatix.messenger.http;

/**
 * Thrown to indicate that the user who specified by JID cannot be found.
 */
public final class UserNotFoundHttpException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is "jid = " followed by the JID, so a null JID gives "jid = null".
     */
    public UserNotFoundHttpException(String jid) {
        super("jid = " + jid);
    }

    /**
     * Used by lookups that do not ask for one specific JID.
     */
    public UserNotFoundHttpException() {
        super("no user");
    }
}
