/*
 * Rebuilds the activity's bookmark list on the calling thread, then on the UI thread resets the
 * title and refreshes the view.
 */
package org.geometerplus.android.fbreader.network;

class BookmarkListBuilder implements Runnable {
    final RemoteBookmarksActivity activity;

    BookmarkListBuilder(RemoteBookmarksActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.rebuildList();
        activity.runOnUiThread(new RefreshTitleRunnable(this));
    }
}
