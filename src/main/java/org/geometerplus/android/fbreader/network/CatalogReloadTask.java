package org.geometerplus.android.fbreader.network;

import java.util.List;
import java.util.Set;

import android.app.Activity;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.ArticleItem;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;

/**
 * Puts the articles an issue's load delivers into the issue. The screen is redrawn by the
 * runnable submitted with the load, after the load; an error is shown with a retry.
 */
class CatalogReloadTask extends NetworkOperationHandler {
	private final AuthenticatedCatalog catalog;
	private Activity activity;

	CatalogReloadTask(AuthenticatedCatalog catalog, String key) {
		// the key names the load; the activity to report to comes with setActivity
		this.catalog = catalog;
	}

	@Override
	void setActivity(Activity activity) {
		super.setActivity(activity);
		this.activity = activity;
	}

	void setMode(int mode) {
		setProgress(mode);
	}

	@Override
	public void processPendingTasks(List<NetworkItem> pendingTasks) {
		for (NetworkItem item : pendingTasks) {
			if (item instanceof ArticleItem) {
				catalog.item.articles.add((ArticleItem)item);
			}
		}
	}

	@Override
	public void onDone() {
	}

	@Override
	public void onFinished(String error, String errorCode, boolean interrupted, Set<NetworkItem> allTasks) {
		if (error != null && activity != null) {
			UIUtil.showErrorDialog(activity, error, errorCode, () -> new NetworkTreeActions().runAction(activity, catalog, 0));
		}
	}
}
