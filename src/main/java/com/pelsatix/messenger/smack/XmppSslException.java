/*
 * Unchecked wrapper for a failure while building the TLS context.
 */
package com.pelsatix.messenger.smack;

public final class XmppSslException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XmppSslException(Throwable cause) {
        super(cause);
    }
}
