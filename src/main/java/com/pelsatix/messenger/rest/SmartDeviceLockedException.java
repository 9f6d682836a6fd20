/*
 * Unchecked exception with no message or fields; only its type carries meaning.
 */
package com.pelsatix.messenger.rest;

public class SmartDeviceLockedException extends RuntimeException {

    public SmartDeviceLockedException() {
    }
}
