package org.geometerplus.android.fbreader.network.auth;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.zlibrary.core.resources.ZLResource;

/**
 * Drives a page load's progress dialog and status on the thread that created it. Message codes: -1
 * error (obj is an error resource key), 2 finished (obj may be a Runnable), 1 started (obj is the
 * Long start time in milliseconds).
 */
class LoadHandler extends Handler {
    final WebPage owner;
    ProgressDialog progressDialog;
    long loadStartTime = 0;
    /**
     * Volatile, so a change made on this handler's thread is seen by other threads without taking
     * the lock.
     */
    volatile boolean loading = false;
    /**
     * Set once a finish Runnable has run; after that, start messages are ignored.
     */
    boolean finished = false;

    /**
     * Monitor for threads waiting on the load; an error or finish wakes all of them.
     */
    final Object lock = new Object();

    LoadHandler(WebPage owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        final FragmentActivity activity = owner.getActivity();

        switch (msg.what) {
            case -1: /*error*/
                final String error = (String) msg.obj;
                // Without a host activity, no error is shown, but loading still ends below.
                if (activity != null) {
                    UIUtil.showErrorMessage(
                        activity, ZLResource.resource("dialog").getResource("networkError").getResource(error).getValue(),
                        new DialogFinisher(this)
                    );
                }
                // falls through: an error also ends the loading
            case 2: /*finished*/
                loading = false;
                // The flag is cleared before waking the waiters, so they see loading as false.
                synchronized(lock){
                    lock.notifyAll();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // For an error, obj is a String, so only a finish message can run a Runnable and
                // set finished.
                if (msg.obj instanceof Runnable) {
                    ((Runnable) msg.obj).run();
                    finished = true;
                }
                break;
            case 1: /*started*/
                // A duplicate start during a load, or any start after a completed finish, is
                // dropped.
                if (loading || finished) {
                    return;
                }
                loading = true;
                // obj must be a Long; anything else throws here.
                loadStartTime = (Long) msg.obj;
                if (progressDialog == null) {
                    if (activity != null) {
                        progressDialog =
                            ProgressDialog.show(
                                activity, null,
                                UIUtil.getWaitMessage("loadInfo"),
                                true, false
                            );
                    }
                }
                // Each accepted start begins its own timeout thread.
                new SessionTimeoutThread(this).start();
                break;
        }
    }
}
