/*
 * Runs background work on a bounded shared thread pool, and runs delayed work on a separate
 * five-thread scheduled pool. executeParallel hands a task to the pool. When the pool is at its
 * maximum and its 128-slot queue is full, the rejection handler passes the task to AsyncTask
 * instead, so overflow work still runs. Failures in either path are logged, not thrown.
 */
package app.util2;

import android.os.AsyncTask;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import synotor.core.ErrorFormatter;
import app.logging.SdkLogger;

/**
 * Utility class for managing thread pools used for asynchronous tasks.
 * <p>
 * Provides parallel execution and delayed/scheduled task execution
 * with error handling.
 */
public abstract class TaskExecutor {

    public static final ScheduledExecutorService scheduledExecutor;

    public static final ThreadPoolExecutor parallelExecutor;

    static {
        int cpuCount = Runtime.getRuntime().availableProcessors();

        int queueCapacity = 128;
        int maxQueueCapacity = 128;

        // For example, 8 cores give 5 core threads and at most 17 threads, and 4 cores give 2 and
        // 9. Threads beyond the core count start only once the queue is full.
        int coreThreads = cpuCount > 4 ? 5 : 2;
        int maxThreads = (cpuCount * 2) + 1;

        parallelExecutor = new ThreadPoolExecutor(
                coreThreads,
                maxThreads,
                30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(queueCapacity),
                new AsyncThreadFactory(),
                (r, executor) -> {
                    // Runs on the submitting thread, only when every thread up to maxThreads is
                    // busy and the queue is full.
                    SdkLogger.error("Task " + r + " rejected from " + executor +
                            " - running serial instead");
                    executeSerial(r);
                });

        // Define NETWORK_EXECUTOR
        new ThreadPoolExecutor(
                coreThreads,
                maxThreads,
                30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(maxQueueCapacity),
                new NetworkThreadFactory(),
                (r, executor) -> SdkLogger.debug("Task " + r + " rejected from " + executor));

        // Create scheduled executor
        scheduledExecutor = Executors.newScheduledThreadPool(5);
    }

    /**
     * Executes a Runnable in parallel on the CPU thread pool.
     */
    public static void executeParallel(Runnable r) {
        r.getClass();
        try {
            // With core timeout allowed, even core threads end after 30 idle seconds, so the pool
            // can shrink to none. Each submit sets the same flag again.
            parallelExecutor.allowCoreThreadTimeOut(true);
            parallelExecutor.execute(r);
        } catch (RejectedExecutionException e) {
            SdkLogger.warn("failed to executeParallel, try to execute Serial " + e.getMessage());
            executeSerial(r);
        } catch (Exception e) {
            SdkLogger.error(ErrorFormatter.formatMessage(
                    e, new StringBuilder("failed to executeParallel ")));
        }
    }

    /**
     * Schedules a Runnable for execution after the specified delay.
     */
    public static void executeParallelDelay(Runnable r, long delayInMillis) {
        r.getClass();
        try {
            // The delay is in milliseconds; a zero or negative delay runs as soon as a pool thread
            // is free.
            scheduledExecutor.schedule(r, delayInMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            SdkLogger.error(ErrorFormatter.formatMessage(e,
                    new StringBuilder("failed to executeParallelDelay ")));
        }
    }

    /**
     * Executes serial
     */
    private static void executeSerial(Runnable r) {
        try {
            // AsyncTask.execute queues on AsyncTask's default serial executor, so overflow tasks
            // run one after another rather than in parallel.
            AsyncTask.execute(r);
        } catch (Exception e) {
            SdkLogger.error(ErrorFormatter.formatMessage(
                    e, new StringBuilder("failed to executeSerial ")));
        }
    }
} // TaskExecutor
