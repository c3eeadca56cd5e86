package org.geometerplus.android.fbreader.network;

/**
 * Starts the download again with the same book, demo flag and bookmark.
 */
class DownloadBookRunnable implements Runnable {
    final BookmarkDownloadProgressListener listener;

    DownloadBookRunnable(BookmarkDownloadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        RemoteBookmarksActivity.downloadBook(listener.activity, listener.book, listener.isDemo, listener.bookmark);
    }
}
