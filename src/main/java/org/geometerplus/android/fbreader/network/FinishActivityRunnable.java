/*
 * Closes the given authentication activity when run, wherever a Runnable callback is expected.
 */
package org.geometerplus.android.fbreader.network;

class FinishActivityRunnable implements Runnable {
    final WebAuthenticationActivity activity;

    FinishActivityRunnable(WebAuthenticationActivity activity) {
        this.activity = activity;
    }

    public void run() {
        this.activity.finish();
    }
}
