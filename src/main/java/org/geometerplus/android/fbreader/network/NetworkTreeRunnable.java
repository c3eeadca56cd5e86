package org.geometerplus.android.fbreader.network;

import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;

class NetworkTreeRunnable implements Runnable {
	final NetworkTreeActivity context;
	final AuthenticatedCatalog tree;
	final NetworkCatalogActivity catalogActivity;
	final String key;
	final NetworkTreeActions owner;
	private boolean opened;
	
	NetworkTreeRunnable(
			NetworkTreeActions owner,
			NetworkTreeActivity context,
			AuthenticatedCatalog tree 
	) {
		this.owner = owner;
		this.context = context;
		this.tree = tree;
		// The context is cast to NetworkCatalogActivity, which throws for any other activity type.
		// loadCatalog checks the type before creating this runnable.
		this.catalogActivity = (NetworkCatalogActivity)this.context;
		// The group key is read once here, so later runs use the key the activity had when the
		// runnable was built.
		this.key = catalogActivity.getCatalogGroupKey();
	}

	@Override
	public void run() {
		// This loads the tree for the group key captured when the runnable was built. A later run,
		// when the load ends, shows it again only if the user has not left it meanwhile.
		if (!opened || catalogActivity.currentTree == tree) {
			opened = true;
			AuthSessionManager.getInstance().loadTree(catalogActivity, key, tree);
		}
	}
}
