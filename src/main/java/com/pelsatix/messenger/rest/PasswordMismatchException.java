/*
 * Unchecked exception with no message or fields; only its type carries meaning.
 */
package com.pelsatix.messenger.rest;

public class PasswordMismatchException extends RuntimeException {

    public PasswordMismatchException() {
    }
}
