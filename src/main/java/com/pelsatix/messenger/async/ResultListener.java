/*
 * Receives a task's result once it completes successfully.
 */
package com.pelsatix.messenger.async;

public interface ResultListener<Result> {

    void onResult(Result result);
}
