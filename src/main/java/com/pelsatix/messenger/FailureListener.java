/*
 * Notified with the exception when an operation fails.
 */
package com.pelsatix.messenger;

public interface FailureListener {

    void onFailed(Exception exception);
}
