/*
 * Shows a sync failure as an error dialog with the exception's message and code; the dialog's
 * action runs synchronization again through AuthCallback.
 */
package org.geometerplus.android.fbreader.network;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

class SyncErrorRunnable implements Runnable {
    final SyncTask task;
    final ZLNetworkException exception;

    SyncErrorRunnable(SyncTask task, ZLNetworkException exception) {
        this.task = task;
        this.exception = exception;
    }

    @Override
    public void run() {
        UIUtil.showErrorDialog(task.activity, exception.getMessage(), exception.getCode(), new AuthCallback(task.activity));
    }
}
