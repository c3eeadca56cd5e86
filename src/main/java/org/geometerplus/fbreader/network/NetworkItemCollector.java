package org.geometerplus.fbreader.network;

/**
 * Receives the items a catalog loads. The status -2 asks for the long-wait view.
 */
public interface NetworkItemCollector {
	void addItem(NetworkContext link, NetworkItem item);

	/**
	 * The items added so far are complete (a page ends).
	 */
	void commitItems(NetworkContext link);

	boolean isCanceled();

	void setStatus(int status);
}
