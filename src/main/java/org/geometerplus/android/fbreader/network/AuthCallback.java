/*
 * Retry action for a failed sync: it reruns the activity's synchronizeTask behind the
 * "synchronizingBookmarks" progress message, using the application context.
 */
package org.geometerplus.android.fbreader.network;

import org.geometerplus.android.util.UIUtil;

class AuthCallback implements Runnable {
    final RemoteBookmarksActivity activity;

    AuthCallback(RemoteBookmarksActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        UIUtil.runWithMessage("synchronizingBookmarks", activity.synchronizeTask, activity.getApplicationContext());
    }
}
