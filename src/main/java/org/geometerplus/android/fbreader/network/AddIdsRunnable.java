/*
 * Records each id in the collection as a purchased issue under one cookie number, calling
 * storePurchasedIssue in iteration order; an empty collection stores nothing.
 */
package org.geometerplus.android.fbreader.network;

import java.util.Collection;

class AddIdsRunnable implements Runnable {
	final NetworkDatabase owner;
	final Collection<String> books;
	final int cookieNumber;

	AddIdsRunnable(NetworkDatabase database, Collection<String> ids,
			int cookie) {
		owner = database;
		books = ids;
		cookieNumber = cookie;
	}

	public void run() {
		for (String id : books) {
			owner.storePurchasedIssue(cookieNumber, id);
		}
	}
}
