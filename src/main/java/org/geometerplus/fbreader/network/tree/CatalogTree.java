package org.geometerplus.fbreader.network.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.geometerplus.fbreader.network.NetworkCatalogItem;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkTreeItem;

/**
 * The tree of a catalog: items holds what its loads delivered, one child tree each.
 * needsReload stays set until a load has finished.
 */
public class CatalogTree extends NetworkTreeItem {
	public final NetworkCatalogItem item;
	public final List<NetworkItem> items = new ArrayList<NetworkItem>();
	public boolean needsReload = true;

	CatalogTree(NetworkTreeItem parent, NetworkCatalogItem item, String key) {
		super(parent, key);
		this.item = item;
	}

	@Override
	public NetworkItem getItem() {
		return item;
	}

	public void invalidateChildren() {
		getChildren().clear();
	}

	/**
	 * Drops what was loaded; the next refresh loads the catalog again.
	 */
	public void clearCatalog() {
		invalidateChildren();
		needsReload = true;
	}

	public void removeItems(Set<? extends NetworkItem> removed) {
		items.removeAll(removed);
		for (NetworkTreeItem child : new ArrayList<NetworkTreeItem>(getChildren())) {
			if (removed.contains(child.getItem())) {
				child.update();
			}
		}
	}

	public void finishLoading() {
		needsReload = false;
	}
}
