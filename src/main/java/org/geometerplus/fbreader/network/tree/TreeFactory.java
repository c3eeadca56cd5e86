package org.geometerplus.fbreader.network.tree;

import org.geometerplus.fbreader.network.AuthInfo;
import org.geometerplus.fbreader.network.NetworkCatalogItem;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkTreeItem;

/**
 * Makes the child tree of a loaded item: catalogs and issues get one, other items (articles)
 * none.
 */
public class TreeFactory {
	public static NetworkTreeItem createTree(CatalogTree parent, NetworkItem item) {
		if (item instanceof NetworkCatalogItem) {
			final NetworkCatalogItem catalog = (NetworkCatalogItem)item;
			return new CatalogTree(parent, catalog, parent.getUniqueKey().id + '\0' + parent.getChildren().size() + '\0' + catalog.getUrl());
		} else if (item instanceof AuthInfo) {
			return new AuthenticatedCatalog(parent, (AuthInfo)item);
		}
		return null;
	}
}
