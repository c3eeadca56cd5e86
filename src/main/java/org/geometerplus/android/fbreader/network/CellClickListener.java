/*
 * Click handler for one grid cell. It passes its tree item, the list view and the clicked cell to
 * processItemClick, with childLoadRequested set to true.
 */
package org.geometerplus.android.fbreader.network;

import android.view.View;

import org.geometerplus.fbreader.network.NetworkTreeItem;

class CellClickListener implements View.OnClickListener {
    final NetworkTreeActivity activity;
    final NetworkTreeItem item;
    
    CellClickListener(NetworkTreeActivity activity, NetworkTreeItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
    public void onClick(View view) {
		activity.processItemClick(item, activity.getListView(), view, true);
    }
}
