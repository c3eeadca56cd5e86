/*
 * Retry action for a failed dialog download: restarts it with the failed listener's activity,
 * book, demo flag, tocItem and open flag.
 */
package org.geometerplus.android.fbreader.network;

// повторно запускает загрузку книги
class DialogRetryRunnable implements Runnable {
	final DialogProgressListener listener;

	DialogRetryRunnable(DialogProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		NetworkTreeActions.startDownloadWithDialog(listener.activity, listener.book, listener.isDemo, listener.tocItem, listener.openAfterDownload);
	}
}
