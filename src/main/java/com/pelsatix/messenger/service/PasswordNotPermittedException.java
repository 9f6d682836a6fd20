/*
 * Unchecked exception whose only content is the message text the caller supplies.
 */
package com.pelsatix.messenger.service;

@SuppressWarnings("serial")
public class PasswordNotPermittedException extends RuntimeException {
    public PasswordNotPermittedException(String message) {
        super(message);
    }
}
