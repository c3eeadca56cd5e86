package org.geometerplus.android.fbreader.network;

import java.util.Collection;

class RemoveIdsRunnable implements Runnable {
	final NetworkDatabase owner;
	final Collection<String> books;
	final int cookieNumber;

	RemoveIdsRunnable(NetworkDatabase database, Collection<String> ids,
			int cookie) {
		owner = database;
		books = ids;
		cookieNumber = cookie;
	}

	/**
	 * Stores each id as held under the same cookie number (user id), in iteration order; an empty collection
	 * changes nothing.
	 */
	public void run() {
		for (String id : books) {
			owner.storeHoldedIssue(cookieNumber, id);
		}
	}
}
