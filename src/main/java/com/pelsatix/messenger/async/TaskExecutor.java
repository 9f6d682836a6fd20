/*
 * Builds one shared thread pool for the app's AsyncTask-based tasks, sizes it from the CPU count,
 * and exposes it as EXECUTOR.
 */
package com.pelsatix.messenger.async;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {

    private static final int KEEP_ALIVE_SECONDS = 30;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * For example, 8 CPUs give 4 core and 17 maximum threads, while 1 CPU gives 2 core and 3
     * maximum, since the core count is clamped to between 2 and 4.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable runnable) {
            return new Thread(runnable, "AsyncTask #" + threadCount.getAndIncrement());
        }
    };

    /**
     * The pool grows past the core size only once this 1024-slot queue is full; with all threads
     * busy and the queue full, execute throws RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<>(1024);

    public static final Executor EXECUTOR;

    static {
        final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                POOL_WORK_QUEUE, THREAD_FACTORY);

        // Lets even core threads end after 30 idle seconds, so an idle app keeps no pool threads.
        threadPool.allowCoreThreadTimeOut(true);
        EXECUTOR = threadPool;
    }
}
