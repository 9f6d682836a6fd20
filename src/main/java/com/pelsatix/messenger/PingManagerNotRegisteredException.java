/*
 * Final unchecked exception constructed from a message string only.
 */
package com.pelsatix.messenger;

public final class PingManagerNotRegisteredException extends RuntimeException {

    public PingManagerNotRegisteredException(String message) {
        super(message);
    }
}
