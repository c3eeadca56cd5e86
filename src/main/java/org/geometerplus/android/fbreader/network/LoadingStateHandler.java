/*
 * Applies loading-state changes posted by LoadingStatus on the handler's thread. A message with
 * what 1 carrying a Boolean writes that value into the status and runs the listener, but only when
 * the value actually changes; other messages are ignored.
 */
package org.geometerplus.android.fbreader.network;

import android.os.Handler;
import android.os.Message;

class LoadingStateHandler extends Handler {
    final LoadingStatus status;

    LoadingStateHandler(LoadingStatus status) {
        super();
        this.status = status;
    }

    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                if (message.obj instanceof Boolean) {
                    boolean loading = ((Boolean) message.obj).booleanValue();
                    if (status.loading != loading) {
                        status.loading = loading;
                        status.listener.run();
                    }
                }
                break;
        }
        return;
    }
}
