package org.geometerplus.fbreader.network.tree;

import org.geometerplus.fbreader.network.NetworkCatalogItem;

/**
 * The root of a tab: the catalog made for the tab's key, which is also its unique key.
 */
public class RootTree extends CatalogTree {
	public RootTree(NetworkCatalogItem item, String key) {
		super(null, item, key);
	}
}
