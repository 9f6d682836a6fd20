/*
 * Thrown by sendIq when no reply arrives in time; timeout holds the wait in milliseconds.
 */
package com.pelsatix.messenger.smack;

public class XmppTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private long timeout;

    public XmppTimeoutException(long timeout) {
        super("Timeout: " + timeout);
        this.timeout = timeout;
    }

    public long getTimeout() {
        return this.timeout;
    }
}
