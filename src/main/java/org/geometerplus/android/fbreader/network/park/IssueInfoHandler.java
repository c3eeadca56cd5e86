package org.geometerplus.android.fbreader.network.park;

import android.os.Handler;
import android.os.Message;

import org.geometerplus.android.util.UIUtil;

/**
 * On the UI thread, once the release is loaded: a bought issue goes straight to the download,
 * another one asks first (the bookmark variant asks its own question before). An error is shown
 * and closes the activity; a release that could not be read closes it quietly.
 */
class IssueInfoHandler extends Handler {
	final ParkSchemeHandler activity;

	IssueInfoHandler(ParkSchemeHandler activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null) {
			UIUtil.showErrorMessage(activity, (String)msg.obj, activity::finish);
		} else if (activity.issue == null || activity.remoteIssue == null) {
			activity.finish();
		} else if (activity.purchased) {
			activity.startPurchase();
		} else if (activity.bookmarkPurchase) {
			activity.askBookmarkPurchase();
		} else {
			activity.confirmPurchase();
		}
	}
}
