/*
 * A Runnable that stores each issue through NetworkDatabase.storeIssue; storeIssues runs it inside
 * runInTransaction, so all the rows commit or roll back together.
 */
package org.geometerplus.android.fbreader.network;

import java.util.Collection;

import org.geometerplus.fbreader.network.NetworkBook;

class StoreIssuesTask implements Runnable {
	final NetworkDatabase storage;
	final Collection<NetworkBook> issues;

	StoreIssuesTask(NetworkDatabase storage, Collection<NetworkBook> issues) {
		this.storage = storage;
		this.issues = issues;
	}

	@Override
	public void run() {
		for (NetworkBook issue : issues) {
			storage.storeIssue(issue);
		}
	}
}
