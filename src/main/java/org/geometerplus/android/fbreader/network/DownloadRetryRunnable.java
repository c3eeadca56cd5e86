package org.geometerplus.android.fbreader.network;

class DownloadRetryRunnable implements Runnable {
	final DownloadProgressListener listener;

	DownloadRetryRunnable(DownloadProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// Retries through startDownload with the same book, format and flags.
		NetworkTreeActions.startDownload(listener.activity, listener.book, listener.openAfter, listener.format, listener.force);
	}
}
