/*
 * Runnable that makes the activity's list view redraw its visible rows by invalidating their
 * views.
 */
package org.geometerplus.android.fbreader.network;

class ActivityRefresher implements Runnable {

    final NetworkTreeActivity activity;
    
    
    ActivityRefresher(NetworkTreeActivity activity) {
        this.activity = activity;
    }

	@Override
    public void run() {
        activity.getListView().invalidateViews();
    }
}
