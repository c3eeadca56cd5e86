package org.geometerplus.fbreader.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.geometerplus.fbreader.network.request.ParkLink;

/**
 * The store links, found by site name, and the rewriting of their urls.
 */
public class NetworkLibrary {
	private static NetworkLibrary ourInstance;

	public static NetworkLibrary getInstance() {
		if (ourInstance == null) {
			ourInstance = new NetworkLibrary();
		}
		return ourInstance;
	}

	private final List<NetworkContext> myLinks = new ArrayList<NetworkContext>();
	private final Map<String,NetworkCatalogItem> myCatalogs = new HashMap<String,NetworkCatalogItem>();
	private boolean myInvalid = true;
	private final Set<String> myChangedKeys = new HashSet<String>();

	private NetworkLibrary() {
	}

	public void initialize() {
		if (myLinks.isEmpty()) {
			myLinks.add(ParkLink.getInstance());
		}
	}

	public NetworkContext getLink(String siteName) {
		initialize();
		for (NetworkContext link : myLinks) {
			if (link.getSiteName().equals(siteName)) {
				return link;
			}
		}
		return null;
	}

	public static String buildUrl(NetworkContext link, String url) {
		return link.rewriteUrl(url);
	}

	public String rewriteUrl(String url, boolean externalUrl) {
		initialize();
		for (NetworkContext link : myLinks) {
			url = link.rewriteUrl(url);
		}
		return url;
	}

	/**
	 * The http url a download url stands for, or null if it stands for none.
	 */
	public String resolveDownloadUrl(String url) {
		url = rewriteUrl(url, false);
		return url.startsWith("http://") || url.startsWith("https://") ? url : null;
	}

	/**
	 * The catalog item a link makes for the key (a tab's catalog key), kept until the library
	 * is invalidated and synchronized.
	 */
	public NetworkCatalogItem getCatalogItem(String key) {
		synchronize();
		NetworkCatalogItem item = myCatalogs.get(key);
		for (int i = 0; item == null && i < myLinks.size(); ++i) {
			item = myLinks.get(i).createCatalogItem(key);
			if (item != null) {
				myCatalogs.put(key, item);
			}
		}
		return item;
	}

	/**
	 * Marks the catalog items as out of date (the account changed).
	 */
	public void invalidate() {
		myInvalid = true;
	}

	/**
	 * Drops out-of-date catalog items, so they are made again for the current account.
	 */
	public void synchronize() {
		initialize();
		if (myInvalid) {
			myCatalogs.clear();
			myInvalid = false;
		}
	}

	/**
	 * The user changed the tree's issue: 3 held or unheld it (the held catalog changes), 2 bought
	 * it (the held and purchased catalogs change). The urls are made again for the session.
	 */
	public synchronized void refresh(NetworkTreeItem tree, int change) {
		if (tree.getItem() instanceof AuthInfo) {
			((AuthInfo)tree.getItem()).reload();
		}
		final NetworkContext link = tree.getItem().link;
		myChangedKeys.add(link.getHeldUrl());
		if (change == 2) {
			myChangedKeys.add(link.getMineUrl());
		}
	}

	/**
	 * The account of the link changed: its held and purchased catalogs change.
	 */
	public synchronized void refresh(NetworkContext link) {
		myChangedKeys.add(link.getHeldUrl());
		myChangedKeys.add(link.getMineUrl());
	}

	/**
	 * True once after refresh changed the catalog of this key.
	 */
	public synchronized boolean takeChanged(String key) {
		return myChangedKeys.remove(key);
	}
}
