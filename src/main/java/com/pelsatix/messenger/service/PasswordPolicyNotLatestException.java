/*
 * Unchecked exception carrying only a caller-supplied message, with no cause or extra fields.
 */
package com.pelsatix.messenger.service;

@SuppressWarnings("serial")
public class PasswordPolicyNotLatestException extends RuntimeException {
    public PasswordPolicyNotLatestException(String message) {
        super(message);
    }
}
