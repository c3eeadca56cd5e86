/*
 * Base class for a network job run on a worker thread that reports through its
 * NetworkOperationHandler host. run calls load, then calls loadItems with a collector that feeds
 * items and progress to the host. If load fails, the job ends at once with an error result; if
 * loadItems fails, the collected items are still flushed before the result is sent. Stop requests
 * arrive through the host's cancel action, and the collector checks for them.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.os.Handler;

import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

abstract class NetworkTask implements Runnable {
    public final long startTime;
    final NetworkOperationHandler host;
    final long timeoutMillis;

    private final Object stateLock = new Object();
    private boolean stopRequested, stopSeen;

    private final Object handlerLock = new Object();
    private Handler handler;
    private boolean done;

    public NetworkTask(NetworkOperationHandler host) {
        this(host, 1000L);
    }

    public NetworkTask(NetworkOperationHandler host, long timeoutMillis) {
        this.host = host;
        this.timeoutMillis = timeoutMillis;
        this.host.setCancelAction(new TaskStopper(this));
        this.startTime = System.currentTimeMillis();
    }

    public void stop() {
        synchronized (this.stateLock) {
            this.stopRequested = true;
            return;
        }
    }

    final boolean checkStopped() {
        synchronized (this.stateLock) {
            // Once a stop is seen, stopSeen latches and prepareRetry can no longer clear it.
            if (this.stopRequested)
                this.stopSeen = true;
            return this.stopSeen;
        }
    }

    /**
     * Example: if a stop was requested but not yet checked, it is cleared and true is returned.
     * Once checkStopped has seen a stop, the stop stays and false is returned.
     */
    public boolean prepareRetry() {
        boolean resumed = false;
        synchronized (this.stateLock) {
            if (!this.stopSeen)
                this.stopRequested = false;
            if (!this.stopRequested)
                resumed = true;
            return resumed;
        }
    }

    private boolean wasStopped() {
        synchronized (this.stateLock) {
            return this.stopSeen;
        }
    }

    public final void run() {
        String errorCode = null;
        try {
            load();
        } catch (ZLNetworkException exception) {
            exception.report();
            host.sendResult(exception.getMessage(), exception.getCode(), false);
            return;
        }
        String errorMessage = null;
        try {
            loadItems(new TaskResultReporter(this));
        } catch (ZLNetworkException exception) {
            exception.report();
            errorMessage = exception.getMessage();
            errorCode = exception.getCode();
        }
        // The order matters: flush the remaining items, wait until the host has processed them,
        // send the result with the stop flag, then block until the host has handled it. As a
        // result the worker thread ends only after onFinished.
        host.sendFinishMessage();
        host.waitForTasks();
        host.sendResult(errorMessage, errorCode, wasStopped());
        host.waitForFinish();
    }

    public abstract void load() throws ZLNetworkException;

    public abstract void loadItems(NetworkItemCollector collector)
            throws ZLNetworkException;

    /**
     * Marks the task done and, if a runnable is waiting, triggers it through its handler.
     */
    void postFinish() {
        synchronized (this.handlerLock) {
            if (this.handler != null) {
                this.handler.sendEmptyMessage(0);
            }
            this.done = true;
        }
    }

    /**
     * A runnable given after postFinish runs at once on the caller's thread. Before that, it is
     * kept for postFinish to trigger, and only the first one given is kept.
     */
    public void postRunnable(Runnable runnable) {
        if (this.handler == null)
            synchronized (this.handlerLock) {
                if (this.done) {
                    runnable.run();
                } else {
                    this.handler = new RunnableHandler(this, runnable);
                }
            }
    }

    public void attachActivity(Activity activity) {
        this.host.setActivity(activity);
    }
}
