/*
 * Keeps a list of the tasks it started on TaskExecutor.EXECUTOR so that they can be cancelled as a
 * group. Each task removes itself from the list through a completion listener, which TaskBase
 * fires on the main thread when the task finishes or is cancelled.
 */
package com.pelsatix.messenger.async;

import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

@Deprecated
public final class TaskManager {

    private List<Task<?>> tasks = new LinkedList<>();

    /**
     * shutdown interrupts running work, and the list is cleared right away instead of waiting for
     * each task's completion listener.
     */
    public void cancelAll() {
        for (Task<?> task : tasks) {
            task.shutdown();
        }
        tasks.clear();
    }

    @Deprecated
    public <Result> Task<Result> submit(final Callable<Result> callable) {
        ArgumentValidator.checkNotNull(callable, "callable");
        final CallableTask<Result> task = new CallableTask<>(callable);
        task.executeOnExecutor(TaskExecutor.EXECUTOR);
        task.addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                tasks.remove(task);
            }
        });
        tasks.add(task);
        return task;
    }

    @Deprecated
    public Task<Void> submitRunnable(final Runnable runnable) {
        ArgumentValidator.checkNotNull(runnable, "runnable");
        final RunnableTask task = new RunnableTask(runnable);
        task.executeOnExecutor(TaskExecutor.EXECUTOR);
        task.addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                tasks.remove(task);
            }
        });
        tasks.add(task);
        return task;
    }

    /**
     * Uses cancel(false): running work is allowed to finish, but after a cancel AsyncTask skips
     * onPostExecute, so the result reaches no listener.
     */
    public void cancelPending() {
        for (Task<?> task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }
}
