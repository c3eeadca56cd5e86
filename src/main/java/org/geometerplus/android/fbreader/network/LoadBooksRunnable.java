package org.geometerplus.android.fbreader.network;

/**
 * UI thread: loads the library bookmarks and shows them in the list.
 */
class LoadBooksRunnable implements Runnable {
	final NetworkBookmarksActivity activity;

	LoadBooksRunnable(NetworkBookmarksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.loadBookList();
		activity.setListAdapter(new LibraryBookmarksAdapter(activity));
	}
}
