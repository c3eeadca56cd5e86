package org.geometerplus.android.fbreader.network;

import android.os.Handler;
import android.os.Message;

import org.geometerplus.android.util.NetworkRequestManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.network.ZLNetworkRequest;

class DownloadRunnable2 implements Runnable {
    final BookDownloaderService service;
    final ZLNetworkRequest task;
    final Handler handler;

    DownloadRunnable2(BookDownloaderService context, ZLNetworkRequest downloadTask, Handler resultHandler) {
        this.service = context;
        this.task = downloadTask;
        this.handler = resultHandler;
    }

    @Override
    public void run() {
        Message m;
        String errorMessage = null;
        String errorCode = null;
        boolean success = false;
        try {
            NetworkRequestManager.getInstance(this.service.getApplicationContext()).perform(this.task, NetworkRequestManager.DEFAULT_POLICY);
            success = true;
        } catch (ZLNetworkException e) {
            ZLNetworkException exception = e;
            errorMessage = exception.getMessage();
            errorCode = exception.getCode();
            exception.report();
            exception.printStackTrace();
        } finally {
            // 1 reports success, 0 reports failure with the error message and code
            m = this.handler.obtainMessage(success ? 1 : 0, errorMessage);
            m.getData().putString("errorCode", errorCode);
            this.handler.sendMessage(m);
        }
    }
}
