package org.geometerplus.android.fbreader.network;

/**
 * Starts the download again with the same book, demo flag and bookmark.
 */
class DownloadBookRunnable implements Runnable {
    final DownloadProgressListener2 listener;

    DownloadBookRunnable(DownloadProgressListener2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        RemoteBookmarksActivity.downloadBook(listener.activity, listener.book, listener.isDemo, listener.bookmark);
    }
}
