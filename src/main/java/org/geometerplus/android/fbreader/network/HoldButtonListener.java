/*
 * Click handler for a button on a held item. It runs the stored action code through the item's
 * action provider, then calls the activity's onInitialized hook, which is empty in
 * NetworkTreeActivity itself.
 */
package org.geometerplus.android.fbreader.network;

import android.view.View;

import org.geometerplus.fbreader.network.NetworkTreeItem;

class HoldButtonListener implements View.OnClickListener {
    final NetworkTreeActivity activity;
    final ItemActionProvider provider;
    final NetworkTreeItem item;
    final int actionType;
    
    HoldButtonListener(NetworkTreeActivity activity, ItemActionProvider provider, NetworkTreeItem item, int actionType) {
        this.activity = activity;
        this.provider = provider;
        this.item = item;
        this.actionType = actionType;
    }

	@Override
    public void onClick(View view) {
		provider.runAction(this.activity, item, actionType);
		activity.onInitialized();
    }
}
