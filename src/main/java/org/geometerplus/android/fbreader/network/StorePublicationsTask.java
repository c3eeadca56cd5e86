/*
 * A Runnable that passes each publication to NetworkDatabase.storePublication, which can fill in a
 * zero num from the stored row. storePublications runs it inside runInTransaction, so the batch
 * commits or rolls back as one.
 */
package org.geometerplus.android.fbreader.network;

import java.util.Collection;

import org.geometerplus.fbreader.network.NetworkPublication;

class StorePublicationsTask implements Runnable {
	final NetworkDatabase storage;
	final Collection<NetworkPublication> publications;

	StorePublicationsTask(NetworkDatabase storage, Collection<NetworkPublication> publications) {
		this.storage = storage;
		this.publications = publications;
	}

	@Override
	public void run() {
		for (NetworkPublication publication : publications) {
			storage.storePublication(publication);
		}
	}
}
