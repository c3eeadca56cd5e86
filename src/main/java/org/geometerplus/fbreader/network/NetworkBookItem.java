package org.geometerplus.fbreader.network;

/**
 * A book (an issue) of a store catalog. Only what the account code reads: the release GUID.
 */
public abstract class NetworkBookItem {
	public final String id;

	protected NetworkBookItem(String id) {
		this.id = id;
	}
}
