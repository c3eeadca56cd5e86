package org.geometerplus.android.fbreader.network;

import org.geometerplus.fbreader.network.tree.CatalogTree;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * Brings the account of a catalog's network up to date (off the UI thread).
 */
class AccountTask implements Runnable {
	private final CatalogTree tree;

	AccountTask(CatalogTree tree) {
		this.tree = tree;
	}

	public void run() {
		try {
			tree.item.link.getAuthenticationManager().updateAccount();
		} catch (ZLNetworkException e) {
			e.log();
		}
	}
}
