/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.pelsatix.messenger;

/**
 * A HTTP access error.
 */
public final class HttpDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HttpDataException(String message) {
        super(message);
    }
}
