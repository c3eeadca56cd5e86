package org.geometerplus.fbreader.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * A catalog of a store network. Paged catalogs count with nextIndex (1-based, the next item to
 * ask for) or loadedCount (0-based) against totalCount; each load gives the next page.
 */
public abstract class NetworkCatalogItem extends NetworkItem {
	protected final Map<Integer,String> urls;
	protected int nextIndex = 1;
	protected int loadedCount;
	protected int totalCount;

	protected NetworkCatalogItem(NetworkContext link, String title, String summary, NetworkUrlInfo cover, Map<?,?> urls) {
		this(link, title, summary, cover, urls, 0);
	}

	/**
	 * The urls are copied, as callers pass an immutable empty map and then put into it.
	 */
	@SuppressWarnings("unchecked")
	protected NetworkCatalogItem(NetworkContext link, String title, String summary, NetworkUrlInfo cover, Map<?,?> urls, int flags) {
		super(link, title, summary, cover);
		this.urls = new HashMap<Integer,String>((Map<Integer,String>)urls);
	}

	/**
	 * The catalog's own url (the one put under key 1).
	 */
	public String getUrl() {
		return urls.get(1);
	}

	public abstract void load(NetworkItemCollector collector) throws ZLNetworkException;

	/**
	 * Loads the next page.
	 */
	public void resumeLoading(NetworkItemCollector collector) throws ZLNetworkException {
		load(collector);
	}

	/**
	 * True while the server has items not loaded yet.
	 */
	public boolean supportsResumeLoading() {
		return nextIndex - 1 + loadedCount < totalCount;
	}

	/**
	 * Brings the flags of loaded children up to date for the current user.
	 */
	public void updateChildrenFlags(List<? extends NetworkItem> children) {
	}
}
