/*
 * Adapts a Callable to TaskBase: doWork calls it on the worker thread, so its value or its
 * exception reaches the task's listeners.
 */
package com.pelsatix.messenger.async;

import java.util.concurrent.Callable;

final class CallableTask<Result> extends TaskBase<Result> {

    private final Callable<Result> callable;

    CallableTask(final Callable<Result> callable) {
        this.callable = callable;
    }

    @Override
    protected Result doWork() throws Exception {
        return callable.call();
    }
}
