/*
 * Called when a task ends, whether by success, failure or cancellation.
 */
package com.pelsatix.messenger.async;

public interface CompletionListener {

    void onComplete();
}
