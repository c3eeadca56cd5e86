/*
 * Performs one network request on the calling thread with NetworkRequestManager's default policy,
 * then reports back through the handler. The report is sent from the finally block, so the
 * handler's thread hears of failure as well as success.
 */
package org.geometerplus.android.fbreader.network;

import android.os.Handler;
import android.os.Message;

import org.geometerplus.android.util.NetworkRequestManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.network.ZLNetworkRequest;

class DownloadRequestRunnable implements Runnable {
    final BookDownloaderService service;
    final ZLNetworkRequest task;
    final Handler handler;

    DownloadRequestRunnable(BookDownloaderService service, ZLNetworkRequest task, Handler handler) {
        this.service = service;
        this.task = task;
        this.handler = handler;
    }

    @Override
    public void run() {
        Message message;
        String errorMessage = null;
        String errorCode = null;
        boolean success = false;
        try {
            NetworkRequestManager.getInstance(this.service.getApplicationContext()).perform(this.task, NetworkRequestManager.DEFAULT_POLICY);
            // Set only after perform returns, so any exception leaves success false.
            success = true;
        } catch (ZLNetworkException e) {
            errorMessage = e.getMessage();
            errorCode = e.getCode();
            // The error is both reported and printed; its message and code still travel on in the
            // message.
            e.report();
            e.printStackTrace();
        } finally {
            // 1 reports success, 0 reports failure with the error message and code
            message = this.handler.obtainMessage(success ? 1 : 0, errorMessage);
            // The code rides in the message's Bundle under "errorCode" and is null on success.
            message.getData().putString("errorCode", errorCode);
            this.handler.sendMessage(message);
        }
    }
}
