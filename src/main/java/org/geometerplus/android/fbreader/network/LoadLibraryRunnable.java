package org.geometerplus.android.fbreader.network;

import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * Initializes the shared auth session with the manager's current activity; a failure's message
 * goes into the first slot of errorMessage.
 */
class LoadLibraryRunnable implements Runnable {
    final AuthManager manager;
    final String[] errorMessage;

    LoadLibraryRunnable(AuthManager manager, String[] errorMessage) {
        this.manager = manager;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        try {
            AuthSessionManager.getInstance().initialize(manager.activity);
        } catch (ZLNetworkException e) {
            errorMessage[0] = e.getMessage();
        }
    }
}
