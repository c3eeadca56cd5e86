/*
 * Runnable that restarts a book download with a progress dialog, forwarding the stored activity,
 * book, demo flag, tocItem and open-after-download flag unchanged to
 * NetworkTreeActions.startDownloadWithDialog.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;

import org.geometerplus.fbreader.network.NetworkBookItem;

final class ReloadBookDialogRunnable implements Runnable {
	final Activity activity;
	final NetworkBookItem book;
	final boolean isDemo;
	final String tocItem;
	final boolean openAfterDownload;

	ReloadBookDialogRunnable(Activity activity, NetworkBookItem book, boolean isDemo, String tocItem, boolean openAfterDownload) {
		this.activity = activity;
		this.book = book;
		this.isDemo = isDemo;
		this.tocItem = tocItem;
		this.openAfterDownload = openAfterDownload;
	}

	@Override
	public void run() {
		// сущность скачать книгу
		NetworkTreeActions.startDownloadWithDialog(activity, book, isDemo, tocItem, openAfterDownload);
	}
}
