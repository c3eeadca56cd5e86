package org.geometerplus.android.fbreader.network;

import android.app.Activity;

import org.geometerplus.fbreader.network.NetworkTreeItem;
import org.geometerplus.fbreader.network.tree.CatalogTree;

/**
 * The actions on a catalog tree: 0 opens it, 2 loads it afresh, 7 loads its next page. Loads
 * run in ItemsLoadingService under the tree's key; an error offers to try again.
 */
class IssuesActionHandler extends BaseTreeActions {
	@Override
	public boolean canHandle(NetworkTreeItem tree) {
		return tree instanceof CatalogTree;
	}

	@Override
	public boolean runAction(Activity activity, NetworkTreeItem tree, int actionCode) {
		final NetworkCatalogActivity catalogActivity = (NetworkCatalogActivity)activity;
		final CatalogTree catalogTree = (CatalogTree)tree;
		final String key = tree.getUniqueKey().id;
		switch (actionCode) {
			case 0:
				AuthSessionManager.getInstance().loadTree(catalogActivity, catalogActivity.getCatalogGroupKey(), tree);
				return true;
			case 2:
				if (AuthSessionManager.getInstance().isActive(key)) {
					return true;
				}
				load(catalogActivity, catalogTree, false);
				return true;
			case 7:
				if (AuthSessionManager.getInstance().isActive(key) || !catalogTree.item.supportsResumeLoading()) {
					return false;
				}
				load(catalogActivity, catalogTree, true);
				return true;
			default:
				return false;
		}
	}

	/**
	 * A first load shows the progress dialog, a next page the footer of the list.
	 */
	private static void load(NetworkCatalogActivity activity, CatalogTree tree, boolean resume) {
		final ItemLoadCallback callback = new ItemLoadCallback(tree, activity.getCatalogGroupKey(), () -> new IssuesActionHandler().runAction(activity, tree, resume ? 7 : 2));
		if (resume) {
			callback.setCallback(((ItemsAdapter)activity.getListAdapter()).getFooter());
		} else {
			callback.setActivity(activity);
		}
		AuthSessionManager.getInstance().startLoading(activity, null, tree.getUniqueKey().id, new SingleItemLoader(callback, tree, true, resume, false));
	}

	void loadItems(Activity activity, CatalogTree tree) {
		if (tree.needsReload) {
			runAction(activity, tree, 2);
		}
	}

	/**
	 * Loads the search tree, or filters a held or mine list, by query.
	 */
	static void doSearch(NetworkCatalogActivity activity, CatalogTree tree, String query) {
		final ItemLoadCallback callback = new ItemLoadCallback(tree, activity.getCatalogGroupKey(), () -> doSearch(activity, tree, query));
		callback.setActivity(activity);
		AuthSessionManager.getInstance().startLoading(activity, null, tree.getUniqueKey().id, new CartItemHandler(callback, tree, activity.getCatalogGroupKey(), query));
	}
}
