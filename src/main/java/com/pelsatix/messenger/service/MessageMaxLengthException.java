/*
 * Checked exception carrying the length limit as an int for callers to report; no message text is
 * set.
 */
package com.pelsatix.messenger.service;

@SuppressWarnings("serial")
public final class MessageMaxLengthException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int maxLength;

    public MessageMaxLengthException(final int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

}
