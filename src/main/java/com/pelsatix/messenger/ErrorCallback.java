package com.pelsatix.messenger;

/**
 * Define a listener that will receive notifications of error from asynchronous request.
 */
public interface ErrorCallback {
    /**
     * Called when an error occurs.
     * @param e Thrown exception.
     */
    void onError(Exception e);
}
