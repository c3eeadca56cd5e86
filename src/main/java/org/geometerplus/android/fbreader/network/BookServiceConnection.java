/*
 * Holds the remote download-service binder while the service is connected and answers through it
 * whether a URL is being downloaded. All three methods are synchronized, so connect, disconnect
 * and queries see one binder value. With no connection, or on a RemoteException, the answer is
 * false.
 */
package org.geometerplus.android.fbreader.network;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

class BookServiceConnection implements ServiceConnection {
    private IAuthChecker remoteService;

    BookServiceConnection() {
    }

    public synchronized void onServiceConnected(ComponentName componentName, IBinder binder) {
        this.remoteService = AuthCheckerStub.asInterface(binder);
    }

    public synchronized void onServiceDisconnected(ComponentName componentName) {
        this.remoteService = null;
    }

    public synchronized boolean isBeingDownloaded(String url) {
        if (this.remoteService != null) {
            try {
                return this.remoteService.isBeingDownloaded(url);
            } catch (RemoteException e) {
            }
        }
        return false;
    }
}
