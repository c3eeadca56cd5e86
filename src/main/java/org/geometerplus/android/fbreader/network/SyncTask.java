/*
 * Synchronizes bookmarks with the server. When authorized, it marks orphaned bookmarks deleted,
 * pushes the unsynced ones and then merges the remote list, in that order; otherwise it only
 * updates the bookmarks locally. A ZLNetworkException is reported on the UI thread, and
 * updateBookmarks(false) still runs afterwards.
 */
package org.geometerplus.android.fbreader.network;

import org.geometerplus.zlibrary.core.network.ZLNetworkException;

class SyncTask implements Runnable {
    final RemoteBookmarksActivity activity;

    SyncTask(RemoteBookmarksActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.needsReload = false;
        try {
            if (activity.parketovskaLinka.getAuthenticationManager().isAuthorised(true)) {
                activity.markOrphanedDeleted();
                activity.synchronizeBookmarks(activity.collectUnsynced());
                activity.mergeBookmarks(activity.loadRemoteBookmarks());
            } else {
                activity.updateBookmarks(false);
            }
        } catch (ZLNetworkException e) {
            activity.runOnUiThread(new SyncErrorRunnable(this, e));
        }
        activity.updateBookmarks(false);
    }
}
