package org.geometerplus.android.fbreader.network;

/**
 * Initializes the shared auth session with the manager's current activity.
 */
class LoadLibraryRunnable implements Runnable {
    final AuthManager manager;

    LoadLibraryRunnable(AuthManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        AuthSessionManager.getInstance().initialize(manager.activity);
    }
}
