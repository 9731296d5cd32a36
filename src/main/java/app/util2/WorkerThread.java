package app.util2;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Objects;

import synotor.core.ErrorFormatter;
import app.logging.SdkLogger;

/**
 * WorkerThread
 * ------------
 * A general-purpose background thread that runs on its own `HandlerThread`,
 * allowing short tasks to be executed asynchronously without blocking the main thread.
 * <p>
 * Any runnable can be posted using [runOnWorkerThread].
 */
public final class WorkerThread {

    public HandlerThread workerThread;
    public Handler workerHandler;
    public final String name; // Thread name, also used in logs.

    public WorkerThread(String name) {
        this.name = name;
        // If startup fails, workerHandler stays null and runOnWorkerThread silently drops every
        // task.
        startThread(); // Start the thread immediately when instance is created
    }

    /**
     * Initializes and starts the HandlerThread and its associated Handler.
     */
    public final void startThread() {
        try {
            // Create and start a new background thread with the given name
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            workerThread = thread;

            // Create a Handler to communicate with the background thread
            workerHandler = new Handler(Objects.requireNonNull(workerThread.getLooper()));
        } catch (Exception e) {
            SdkLogger.error(ErrorFormatter.formatMessage(e, new StringBuilder("failed to init ")));
        }
    }

    /**
     * Stops the background thread gracefully.
     */
    public final void stopThread() {
        try {
            // Stop the background thread safely — allows pending tasks to finish
            if (workerThread != null) {
                // quitSafely runs messages that are already due and discards delayed ones that are
                // not yet due. A later runOnWorkerThread call then sees a dead thread and starts a
                // new one.
                workerThread.quitSafely();
            }
        } catch (Exception e) {
            SdkLogger.error(e.getMessage());
        }
    }

    /**
     * Runs the given runnable on the WorkerThread's Handler.
     *
     * @param r Runnable to execute asynchronously.
     */
    public final void runOnWorkerThread(final Runnable r) {
        r.getClass();

        try {
            // Defensive check: ensure thread and handler are valid before posting
            if (workerThread == null || workerHandler == null) return;

            // A stopped thread also counts as dead here. The restart creates a new thread and
            // handler with the same name; tasks queued on the old handler are not carried over.
            if (!workerThread.isAlive()) {
                SdkLogger.warn("HandlerThread of '%s' was dead. recreating.", name);

                startThread(); // Restart the thread if dead
            }

            // If the restart did not produce a live thread, the task is dropped.
            if (!workerThread.isAlive()) return;

            // Post the runnable to the worker thread
            workerHandler.post(r);
        } catch (Exception e) {
            SdkLogger.error(ErrorFormatter.formatMessage(
                    e, new StringBuilder("failed to runOnWorkerThread ")));
        }
    }

    /**
     * Unlike runOnWorkerThread, this has no try block, so exceptions reach the caller. The delay
     * is relative to the uptime clock used by Handler.postDelayed.
     */
    public final void postDelayedOnWorkerThread(final Runnable r, int delayMillis) {
        r.getClass();
        if (workerThread == null || workerHandler == null) return;

        if (!workerThread.isAlive()) {
            SdkLogger.warn("HandlerThread of '%s' was dead. recreating.", name);

            startThread(); // Restart the thread if dead
        }

        // Post the runnable to the worker thread
        workerHandler.postDelayed(r, delayMillis);
    }
} // WorkerThread
