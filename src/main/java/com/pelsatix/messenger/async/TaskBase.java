/*
 * Runs the subclass's doWork on an AsyncTask background thread and delivers the outcome to
 * listener lists on the main thread. doInBackground catches every Throwable into failure and
 * returns null. onPostExecute then marks the task DONE or FAIL, calls the result or failure
 * listeners, and finally calls the completion listeners. Result and failure listeners added after
 * the outcome is known are called at once with the stored value. After a cancel, onPostExecute is
 * skipped and only the completion listeners fire.
 */
package com.pelsatix.messenger.async;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

abstract class TaskBase<Result> extends AsyncTask<Void, Void, Result> implements Task<Result> {

    /**
     * result and failure are kept so that late listeners can be replayed; failure is written on
     * the worker thread and read in onPostExecute, which AsyncTask runs after doInBackground.
     */
    private Result result;
    private Throwable failure;

    private List<ResultListener<Result>> resultListeners = new LinkedList<>();
    private List<FailureListener> failureListeners = new LinkedList<>();
    private List<CompletionListener> completionListeners = new LinkedList<>();

    /**
     * Changes only in notifySuccess or notifyFailure, so cancellation leaves it PENDING.
     */
    private State state = State.PENDING;

    protected TaskBase() {
    }

    @Override
    protected Result doInBackground(final Void... voids) {
        try {
            // Catching Throwable rather than only Exception turns even Errors into a FAIL outcome
            // instead of letting them escape the worker thread.
            return doWork();
        } catch (Throwable t) {
            failure = t;
        }

        return null;
    }

    @Override
    public void cancel() {
        // Passing false lets doWork run to its end; shutdown passes true, which also interrupts
        // the worker thread.
        cancel(false);
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    protected void onCancelled() {
        notifyCancelListeners();
    }

    @Override
    protected void onPostExecute(final Result result) {
        // The finally block makes completion listeners run even if a result or failure listener
        // throws.
        try {
            if (failure == null) {
                notifySuccess(result);
            } else {
                notifyFailure(failure);
            }
        } finally {
            notifyCancelListeners();
        }
    }

    @Override
    public void shutdown() {
        cancel(true);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel; it ignores the result and
     * fires only the completion listeners.
     */
    @Override
    protected void onCancelled(final Result result) {
        onCancelled();
    }

    @Override
    public boolean isPending() {
        return state == State.PENDING;
    }

    @Override
    public Task<Result> addResultListener(final ResultListener<Result> resultListener) {
        // Adding and notifying share this lock, so a listener registered while the task finishes
        // is called exactly once: either by the notify loop or by the replay below.
        synchronized (this) {
            resultListeners.add(resultListener);

            if (state == State.DONE) {
                resultListener.onResult(result);
            }

            return this;
        }
    }

    @Override
    public Task<Result> addFailureListener(final FailureListener failureListener) {
        synchronized (this) {
            failureListeners.add(failureListener);

            if (state == State.FAIL) {
                failureListener.onFailure(failure);
            }

            return this;
        }
    }

    @Override
    public Task<Result> addCompletionListener(final CompletionListener completionListener) {

        synchronized (this) {
            completionListeners.add(completionListener);

            // Replays for both DONE and FAIL, because a completion listener only needs to know
            // that the task has ended.
            if (state != State.PENDING) {
                completionListener.onComplete();
            }

            return this;
        }
    }

    /**
     * This is also called from onPostExecute after a normal finish, so completion listeners hear
     * about every finished or cancelled task.
     */
    Task<Result> notifyCancelListeners() {
        synchronized (this) {
            for (CompletionListener completionListener : completionListeners) {
                completionListener.onComplete();
            }

        }
        return this;
    }

    Task<Result> notifySuccess(final Result result) {
        synchronized (this) {
            state = State.DONE;
            this.result = result;

            for (ResultListener<Result> resultListener : resultListeners) {
                resultListener.onResult(result);
            }
        }

        return null;
    }

    Task<Result> notifyFailure(final Throwable failure) {
        synchronized (this) {
            state = State.FAIL;
            this.failure = failure;

            for (FailureListener failureListener : failureListeners) {
                failureListener.onFailure(failure);
            }
        }

        return this;
    }

    /**
     * Runs on the background thread; any exception it throws becomes the failure handed to the
     * failure listeners.
     */
    protected abstract Result doWork() throws Exception;
}
