package org.geometerplus.android.fbreader.network.park;

import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * Off the UI thread: loads the release, its price and its publication, then tells the handler
 * (obj: the error text, null when nothing failed).
 */
class IssueInfoLoader implements Runnable {
	final ParkSchemeHandler activity;
	final IssueInfoHandler handler;

	IssueInfoLoader(ParkSchemeHandler activity, IssueInfoHandler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void run() {
		String error = null;
		try {
			activity.loadReleaseInfo();
			activity.findRemoteIssue();
		} catch (ZLNetworkException e) {
			error = e.getMessage();
		}
		handler.sendMessage(handler.obtainMessage(0, error));
	}
}
