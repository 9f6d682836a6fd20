package com.pelsatix.messenger.smack.service;

import org.jivesoftware.smack.packet.StanzaError;

/**
 * The exception class that wraps the error object contained in an IQ.
 */
public class IQErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final StanzaError error;

    /**
     * The error must be non-null, because the message reads its type and condition.
     */
    public IQErrorException(StanzaError error) {
        super("IQ error occured: type=" + error.getType() + ", condition=" + error.getCondition());
        this.error = error;
    }

    /**
     * Returns the IQ error.
     *
     * @return the IQ error.
     */
    public StanzaError getError() {
        return error;
    }
}
