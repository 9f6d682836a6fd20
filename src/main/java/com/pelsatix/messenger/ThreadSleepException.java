/*
 * Unchecked exception holding only a message, with serialVersionUID 1.
 */
package com.pelsatix.messenger;

public class ThreadSleepException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ThreadSleepException(String message) {
        super(message);
    }
}
