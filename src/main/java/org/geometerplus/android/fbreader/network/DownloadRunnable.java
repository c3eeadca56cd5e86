/*
 * Makes sure an authenticated catalog is loaded before afterAction runs. If the catalog already
 * has articles and needs no reload, afterAction runs at once. Otherwise a CatalogReloadTask in
 * mode -2 goes to AuthSessionManager.startLoading, and afterAction runs as soon as that call
 * returns.
 */
package org.geometerplus.android.fbreader.network;

import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;

class DownloadRunnable implements Runnable {
	final NetworkTreeActions actions;
	final AuthenticatedCatalog catalog;
	final Runnable afterAction;
	final String url;
	final NetworkTreeActivity activity;

	DownloadRunnable(NetworkTreeActions actions, AuthenticatedCatalog catalog, Runnable afterAction, String url, NetworkTreeActivity activity) {
		this.actions = actions;
		this.catalog = catalog;
		this.afterAction = afterAction;
		this.url = url;
		this.activity = activity;		
	}

	@Override
	public void run() {
		boolean authorised = false;
		// уже загруженный каталог перезагружается только при необходимости
		if (!catalog.item.articles.isEmpty()) {
			if (catalog.item.needsReload()) {
				// True only for a non-empty catalog that needs a reload; an empty catalog keeps
				// false. LoginResultListener gets this flag.
				authorised = true;
			} else {
				afterAction.run();
				return;
			}
		}
		CatalogReloadTask reloadTask = new CatalogReloadTask(catalog, url);
		reloadTask.setMode(-2);
		reloadTask.setActivity(activity);
		AuthSessionManager.getInstance().startLoading(activity, null, url, new LoginResultListener(reloadTask, catalog, authorised));
		afterAction.run();
	}
}
