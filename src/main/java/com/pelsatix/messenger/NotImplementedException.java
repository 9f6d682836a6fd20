/*
 * Unchecked exception built either with no message or cause, or around a cause.
 */
package com.pelsatix.messenger;

public final class NotImplementedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotImplementedException() {
    }

    public NotImplementedException(Throwable e) {
        super(e);
    }
}
