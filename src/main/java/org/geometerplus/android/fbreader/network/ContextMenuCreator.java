/*
 * Builds the long-press menu for one grid cell. It fetches the item's tree actions from
 * AuthSessionManager and lets them fill the menu. It then attaches one shared
 * ContextMenuItemListener to each entry, so a chosen entry is run against this creator's item.
 */
package org.geometerplus.android.fbreader.network;

import android.view.ContextMenu;
import android.view.View;

import org.geometerplus.fbreader.network.NetworkTreeItem;

class ContextMenuCreator implements View.OnCreateContextMenuListener {
    final NetworkTreeActivity activity;
    final NetworkTreeItem item;
    
    ContextMenuCreator(NetworkTreeActivity activity, NetworkTreeItem item) {
        this.activity = activity;
        this.item = item;
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        BaseTreeActions actions = AuthSessionManager.getInstance().getTreeActions(item);
        // When the item has no actions, the menu is left as it came in and no listeners are set.
        if (actions != null) {
            actions.buildContextMenu(activity, menu, item);
            ContextMenuItemListener listener = new ContextMenuItemListener(this);
            for (int i = 0; i < menu.size(); ++i) {
                menu.getItem(i).setOnMenuItemClickListener(listener);
            }
        }
	}   
}
