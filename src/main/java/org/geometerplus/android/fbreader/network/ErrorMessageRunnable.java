/*
 * Posts the failure text that the library load left in the shared slot to the manager; a null text
 * reports success.
 */
package org.geometerplus.android.fbreader.network;

class ErrorMessageRunnable implements Runnable {
    final AuthManager manager;
    final String[] errorMessage;

    ErrorMessageRunnable(AuthManager manager, String[] errorMessage) {
        this.manager = manager;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        manager.sendError(errorMessage[0]);
    }
}
