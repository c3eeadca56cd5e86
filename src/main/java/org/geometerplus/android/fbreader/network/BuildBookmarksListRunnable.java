/*
 * Rebuilds the bookmark list after a sort change, then posts a view refresh to the UI thread,
 * leaving the title as it is.
 */
package org.geometerplus.android.fbreader.network;

class BuildBookmarksListRunnable implements Runnable {
    final SortOptionListener listener;

    BuildBookmarksListRunnable(SortOptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.rebuildList();
        listener.activity.runOnUiThread(new RefreshViewRunnable(this));
    }
}
