package org.geometerplus.android.fbreader.network;

class DownloadRetryRunnable implements Runnable {
	final DownloadProgressListener listener;

	DownloadRetryRunnable(DownloadProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// Retries through startDownload with the same book, tocItem and flags.
		NetworkTreeActions.startDownload(listener.activity, listener.book, listener.isDemo, listener.tocItem, listener.openAfterDownload);
	}
}
