package org.geometerplus.android.fbreader.network;

/**
 * Runs under the "updatingBooksDatabase" message once the book library is open, then lists the
 * library bookmarks on the UI thread.
 */
class DatabaseUpdateRunnable implements Runnable {
	final NetworkBookmarksActivity activity;

	DatabaseUpdateRunnable(NetworkBookmarksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(activity.loadBooksTask);
	}
}
