/*
 * Click handler for an archive action button. It keeps the activity, the tree-actions handler, the
 * tree item and the chosen action, and on each click asks the handler to run that action's code on
 * the item.
 */
package org.geometerplus.android.fbreader.network;

import android.view.View;

import org.geometerplus.fbreader.network.NetworkTreeItem;

class ActionButtonListener implements View.OnClickListener {
    final NetworkTreeActivity activity;
    final NetworkTreeActions bookActionHandler;
    final NetworkTreeItem item;
    final ActionItem actionItem; 
    
    ActionButtonListener(NetworkTreeActivity activity, NetworkTreeActions bookActionHandler, NetworkTreeItem item, ActionItem actionItem) {
        this.activity = activity;
        this.bookActionHandler = bookActionHandler;
        this.item = item;
        this.actionItem = actionItem;
    }
    
	@Override
    public void onClick(View view) {
		bookActionHandler.runAction(activity, item,
				actionItem.code);
    }
}
