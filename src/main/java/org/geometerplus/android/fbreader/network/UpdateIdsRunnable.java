package org.geometerplus.android.fbreader.network;

import java.util.Collection;

class UpdateIdsRunnable implements Runnable {
	final NetworkDatabase owner;
	final Collection<String> books;
	final int cookieNumber;

	UpdateIdsRunnable(NetworkDatabase database, Collection<String> ids,
			int cookie) {
		owner = database;
		books = ids;
		cookieNumber = cookie;
	}

	/**
	 * Takes each id off hold under the same cookie number (user id), in iteration order; an empty collection
	 * changes nothing.
	 */
	public void run() {
		for (String id : books) {
			owner.removeHoldedIssue(cookieNumber, id);
		}
	}
}
