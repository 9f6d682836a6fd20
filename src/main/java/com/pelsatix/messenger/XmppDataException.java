/*
 * Final unchecked exception offering constructors with a message, a cause, or both, each passed
 * straight to RuntimeException.
 */
package com.pelsatix.messenger;

/**
 * An error when handling XML.
 */
public final class XmppDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XmppDataException(String message) {
        super(message);
    }

    public XmppDataException(Throwable cause) {
        super(cause);
    }

    public XmppDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
