package org.geometerplus.android.fbreader.network;

import android.app.Activity;

import org.geometerplus.fbreader.network.NetworkBookItem;

/**
 * Starts a download with a progress dialog for the book; it makes the same call as
 * ReloadBookDialogRunnable.
 */
final class ReloadBookRunnable implements Runnable {
	final Activity activity;
	// загружаемая книга
	final NetworkBookItem book;
	final boolean reload;
	final String action;
	final boolean showError;

	//инициализация
	ReloadBookRunnable(Activity activity, NetworkBookItem book, boolean reload, String action, boolean showError) {
		this.activity = activity;
		this.book = book;
		this.reload = reload;
		this.action = action;
		this.showError = showError;
	}
	
	@Override
	public void run() {
		NetworkTreeActions.startDownloadWithDialog(activity, book, reload, action, showError);
	}
}
