package org.geometerplus.android.fbreader.network;

import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * Loads the articles of an issue, signing in first when a session is kept; a reload drops the
 * articles loaded before.
 */
class LoginResultListener extends NetworkTask {
	private final AuthenticatedCatalog catalog;
	private final boolean reload;

	LoginResultListener(CatalogReloadTask handler, AuthenticatedCatalog catalog, boolean reload) {
		super(handler);
		this.catalog = catalog;
		this.reload = reload;
	}

	@Override
	public void load() {
		catalog.item.link.getAuthenticationManager().loginSafely(true);
	}

	@Override
	public void loadItems(NetworkItemCollector collector) throws ZLNetworkException {
		if (reload) {
			catalog.item.articles.clear();
		}
		catalog.item.loadChildren(collector);
	}
}
