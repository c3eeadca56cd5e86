/*
 * Starts removal of a hold on one book. When manager.canRemoveItem allows it,
 * RemoveHoldActionRunnable runs under the removeFromHoldedIssue message, calls manager.removeItem
 * and posts the result to a RemoveHoldHandler built from this runnable. When the check fails
 * nothing happens and no message is shown.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.NetworkTreeItem;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;

//в функции run() запускается снятие книги с удержания
class RemoveHoldRunnable implements Runnable {
	/**
	 * Used by RemoveHoldRetryRunnable to call authenticateAndRefresh after a failure.
	 */
	final NetworkTreeActions actions;
	final NetworkAuthenticationManager manager;
	// книга, которую больше не будем удерживать
	final NetworkBookItem book;
	final Activity activity;
	final NetworkTreeItem item;

	RemoveHoldRunnable(NetworkTreeActions actions, NetworkAuthenticationManager manager, NetworkBookItem book, Activity activity, NetworkTreeItem item) {
		this.actions = actions;
		this.manager = manager;
		this.book = book;
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		if (manager.canRemoveItem(book)) {
			RemoveHoldHandler handler = new RemoveHoldHandler(this);
			UIUtil.runWithMessage("removeFromHoldedIssue", new RemoveHoldActionRunnable(this, handler), activity);
		}
	}
}
