package org.geometerplus.android.fbreader.network;

class FinishActivityRunnable implements Runnable {
    final WebAuthenticationActivity activity;

    FinishActivityRunnable(WebAuthenticationActivity context) {
        this.activity = context;
    }

    /**
     * Finishes the activity; holds no other state.
     */
    public void run() {
        this.activity.finish();
    }
}
