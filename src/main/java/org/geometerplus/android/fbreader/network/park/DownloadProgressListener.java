/*
 * Registered listener that filters every download event by its url and drives the progress dialog
 * from onProgress. On finish it dismisses the dialog and unregisters itself before choosing
 * between opening the issue and showing the error.
 */
package org.geometerplus.android.fbreader.network.park;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.geometerplus.android.fbreader.network.AuthSessionManager;
import org.geometerplus.android.fbreader.network.DownloadListener;
import org.geometerplus.android.util.UIUtil;

/**
 * The progress dialog of the issue's download (events of other urls are ignored); when it ends
 * the issue opens, or the error is shown and closes the activity.
 */
class DownloadProgressListener implements DownloadListener {
	final ParkSchemeHandler activity;
	final String url;
	final AlertDialog dialog;
	final ProgressBar progressBar;
	final TextView percentView;
	final TextView sizeView;
	final String sizeFormat;
	final View contentView;

	DownloadProgressListener(ParkSchemeHandler activity, String url, AlertDialog dialog, ProgressBar progressBar, TextView percentView, TextView sizeView, String sizeFormat, View contentView) {
		this.activity = activity;
		this.url = url;
		this.dialog = dialog;
		this.progressBar = progressBar;
		this.percentView = percentView;
		this.sizeView = sizeView;
		this.sizeFormat = sizeFormat;
		this.contentView = contentView;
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
			// A total of -1 switches to an indeterminate bar and leaves the percent and size texts
			// as they were.
			if (total == -1) {
				progressBar.setIndeterminate(true);
			} else {
				progressBar.setMax(total);
				progressBar.setProgress(loaded);
				progressBar.setIndeterminate(false);
				// The long arithmetic keeps large sizes from overflowing: 30000000 times 100
				// exceeds the int range, and 15000000 of 30000000 gives 50%.
				percentView.setText((int)(loaded * 100L / total) + "%");
				// Sizes are in units of 1000000 bytes, so 15000000 becomes 15.0; sizeFormat must
				// take two float arguments.
				sizeView.setText(String.format(sizeFormat, loaded / 1e6f, total / 1e6f));
			}
			// Redraw and remeasure so the dialog fits the changed texts.
			contentView.invalidate();
			contentView.requestLayout();
		}
	}

	@Override
	public void onFinish(String itemId, String errorMessage, String errorCode) {
		if (url.equals(itemId)) {
			dialog.dismiss();
			// Removed on failure as well as on success, before either outcome is handled.
			AuthSessionManager.getInstance().removeListener(this);
			if (errorMessage != null) {
				// Only the message is shown, not errorCode; closing the error finishes the
				// activity.
				UIUtil.showErrorMessage(activity, errorMessage, activity::finish);
			} else {
				activity.openIssue();
			}
		}
	}
}
