/*
 * Contract for a background task: listener registration that can be chained, a PENDING, DONE or
 * FAIL state, and both cancel and shutdown.
 */
package com.pelsatix.messenger.async;

public interface Task<Result> {

    enum State {
        PENDING,
        DONE,
        FAIL
    }

    Task<Result> addCompletionListener(CompletionListener completionListener);

    Task<Result> addResultListener(ResultListener<Result> resultListener);

    Task<Result> addFailureListener(FailureListener failureListener);

    boolean isPending();

    void cancel();

    State getState();

    void shutdown();
}
