package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.os.Handler;

import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * Runs load, then loadItems, on a worker thread. Items reach the host through a
 * TaskResultReporter, and run blocks until the host has handled the result.
 */
abstract class NetworkTask implements Runnable {
    public final long startTime;
    final NetworkOperationHandler host;
    final long timeoutMillis;

    private final Object stateLock = new Object();
    private boolean stopRequested, completed;

    private final Object handlerLock = new Object();
    private Handler handler;
    private boolean done;

    public NetworkTask(NetworkOperationHandler paramNetworkOperationHandler) {
        this(paramNetworkOperationHandler, 1000L);
    }

    public NetworkTask(NetworkOperationHandler paramNetworkOperationHandler, long paramLong) {
        this.host = paramNetworkOperationHandler;
        this.timeoutMillis = paramLong;
        // The host keeps one cancel action, so the last task constructed for it is the one that
        // gets stopped.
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
            // Once a stop is seen, completed latches and prepareRetry can no longer clear it.
            if (this.stopRequested)
                this.completed = true;
            return this.completed;
        }
    }

    public boolean prepareRetry() {
        boolean resumed = false;
        synchronized (this.stateLock) {
            if (!this.completed)
                this.stopRequested = false;
            if (!this.stopRequested)
                resumed = true;
            return resumed;
        }
    }

    private boolean isFinished() {
        synchronized (this.stateLock) {
            return this.completed;
        }
    }

    public final void run() {
        String str1 = null;
        try {
            load();
        } catch (ZLNetworkException exception) {
            exception.report();
            host.sendResult(exception.getMessage(), exception.getCode(), false);
            return;
        }
        String str2 = null;
        try {
            loadItems(new TaskResultReporter(this));
        } catch (ZLNetworkException exception) {
            exception.report();
            str2 = exception.getMessage();
            str1 = exception.getCode();
        }
        // Flush, then wait until every item is processed, so the result message follows all items.
        host.sendFinishMessage();
        host.waitForTasks();
        // The flag is true only when a stop was observed through checkStopped.
        host.sendResult(str2, str1, isFinished());
        host.waitForFinish();
    }

    public abstract void load() throws ZLNetworkException;

    public abstract void loadItems(NetworkItemCollector cloudCatalogItemCollector)
            throws ZLNetworkException;

    void postFinish() {
        synchronized (this.handlerLock) {
            if (this.handler != null) {
                this.handler.sendEmptyMessage(0);
            }
            this.done = true;
        }
    }

    public void postRunnable(Runnable paramRunnable) {
        // Only the first runnable is kept; once a handler exists, later ones are ignored. After
        // postFinish, the runnable runs at once on the caller's thread.
        if (this.handler == null)
            synchronized (this.handlerLock) {
                if (this.done) {
                    paramRunnable.run();
                } else {
                    // Binds to the calling thread's Looper, so that thread needs one.
                    this.handler = new RunnableHandler(this, paramRunnable);
                }
            }
    }

    public void attachActivity(Activity carrier) {
        this.host.setActivity(carrier);
    }
}
