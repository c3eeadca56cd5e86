/*
 * Mirrors one book download in an AlertDialog with a progress bar and percent and size texts. Each
 * callback acts only when itemId equals the stored url, so events for other downloads are ignored.
 * onStart shows the dialog and onProgress updates it. onFinish dismisses it and then either starts
 * a retry path on error (web authentication or an error dialog, both carrying a
 * DialogRetryRunnable) or opens the book when openAfterDownload is set. In every finish case it
 * also unregisters itself from AuthSessionManager and clears NetworkTreeActions.downloadActive.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.AuthInfo;
import org.geometerplus.fbreader.network.NetworkBookItem;

//показывает прогресс загрузки книги в диалоге
final class DialogProgressListener implements DownloadListener {
	final String url;
	final AlertDialog dialog;
	final ProgressBar progressBar;
	final TextView percentView;
	final TextView sizeView;
	/**
	 * Format string that receives two floats, loaded and total each divided by 1e6.
	 */
	final String sizeFormat;
	final View view;
	final Activity activity;
	final NetworkBookItem book;
	final boolean isDemo;
	final String tocItem;
	final boolean openAfterDownload;
	final AuthInfo authInfo;

	DialogProgressListener(String url, AlertDialog dialog, ProgressBar progressBar, TextView percentView, TextView sizeView, String sizeFormat, View view, Activity activity, NetworkBookItem book, boolean isDemo, String tocItem, boolean openAfterDownload, AuthInfo authInfo) {
		this.url = url;
		this.dialog = dialog;
		this.progressBar = progressBar;
		this.percentView = percentView;
		this.sizeView = sizeView;
		this.sizeFormat = sizeFormat;
		this.view = view;
		this.activity = activity;
		this.book = book;
		this.isDemo = isDemo;
		this.tocItem = tocItem;
		this.openAfterDownload = openAfterDownload;
		this.authInfo = authInfo;
	}
	
	@Override
	public void onStart(String itemId) {
		if (url.equals(itemId)) {
			dialog.show();
		}
	}

	@Override
	public void onProgress(String itemId, int loaded, int total) {
		if (url.equals(itemId)) {
			// A total of -1 means the size is unknown: the bar turns indeterminate and both texts
			// keep their last values.
			if (total == -1) {
				progressBar.setIndeterminate(true);
			} else {
				progressBar.setMax(total);
				progressBar.setProgress(loaded);
				progressBar.setIndeterminate(false);
				// Multiplying by 100L makes the product a long, so large sizes do not overflow
				// int; e.g. 1500000 loaded of 3000000 gives 50%.
				percentView.setText(String.valueOf(loaded * 100L / total) + "%");
				sizeView.setText(String.format(sizeFormat, loaded / 1e6f, total / 1e6f));
			}
			// Redraw and re-measure the dialog view after its texts changed.
			view.invalidate();
			view.requestLayout();
		}
	}

	@Override
	public void onFinish(String itemId, String errorMessage, String errorCode) {
		if (url.equals(itemId)) {
			dialog.dismiss();
			if (errorMessage != null) {
				DialogRetryRunnable downloadRetryRunnable = new DialogRetryRunnable(this);
				if ("authenticationFailed".equals(errorCode)) {
					WebAuthenticationActivity.start(activity, authInfo.link, downloadRetryRunnable);
				} else {
					UIUtil.showErrorDialog(activity, errorMessage, errorCode, downloadRetryRunnable);
				}
			} else if (openAfterDownload) {
				NetworkTreeActions.openBook(activity, book, isDemo, tocItem);
			}
			AuthSessionManager.getInstance().removeListener(this);
			// Cleared on both success and error, after the listener is removed.
			NetworkTreeActions.downloadActive = false;
		}
	}
}
