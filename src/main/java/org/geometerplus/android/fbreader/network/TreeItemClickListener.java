/*
 * Click handler for the cell of a single-item row. It passes its tree item, the list view and the
 * clicked view to processItemClick, marking the click as a child-load request.
 */
package org.geometerplus.android.fbreader.network;

import android.view.View;

import org.geometerplus.fbreader.network.NetworkTreeItem;

class TreeItemClickListener implements View.OnClickListener {
    final NetworkTreeActivity activity;
    final NetworkTreeItem item;
    
    TreeItemClickListener(NetworkTreeActivity activity, NetworkTreeItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
    public void onClick(View view) {
		activity.processItemClick(item, activity.getListView(), view, true);
    }
}
