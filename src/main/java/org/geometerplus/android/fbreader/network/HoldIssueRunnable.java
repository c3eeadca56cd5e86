/*
 * Starts a hold request for one book. When canAddBookmark allows it, a HoldIssueHandler is made
 * and HoldIssueActionRunnable runs under the holdIssue message; it calls manager.addItem and posts
 * any ZLNetworkException, or null, to that handler. When the check fails nothing happens and no
 * message is shown.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.NetworkTreeItem;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;

// в функции run() запускается процесс удержания книги
final class HoldIssueRunnable implements Runnable {
	final NetworkAuthenticationManager manager;
	final NetworkBookItem book;
	final Activity activity;
	final NetworkTreeItem item;

	HoldIssueRunnable(NetworkAuthenticationManager manager, NetworkBookItem book, Activity activity, NetworkTreeItem item) {
		this.manager = manager;
		this.book = book;
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		if (manager.canAddBookmark(book)) {
			HoldIssueHandler handler = new HoldIssueHandler(this);
			// сам запрос выполняется в фоне, чтобы не тормозить UI
			UIUtil.runWithMessage("holdIssue", new HoldIssueActionRunnable(this, handler), activity);
		}
	}
}
