/*
 * Runs a Runnable as a TaskBase with a Void result, so doWork always returns null.
 */
package com.pelsatix.messenger.async;

final class RunnableTask extends TaskBase<Void> {

    private final Runnable runnable;

    RunnableTask(final Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    protected Void doWork() throws Exception {
        runnable.run();
        return null;
    }
}
