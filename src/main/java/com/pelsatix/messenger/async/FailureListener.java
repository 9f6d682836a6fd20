/*
 * Receives the Throwable that made a task fail.
 */
package com.pelsatix.messenger.async;

public interface FailureListener {

    void onFailure(Throwable failure);
}
