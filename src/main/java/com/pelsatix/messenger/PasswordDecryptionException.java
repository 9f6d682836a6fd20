/*
 * Unchecked exception with an empty constructor and one that wraps a cause.
 */
package com.pelsatix.messenger;

public class PasswordDecryptionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PasswordDecryptionException() {
    }

    public PasswordDecryptionException(Throwable e) {
        super(e);
    }
}
