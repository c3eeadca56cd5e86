/*
 * Runs a chosen context-menu entry. It looks up the creator's item actions again and runs the
 * entry's id as the action code, and it returns false when there are no actions.
 */
package org.geometerplus.android.fbreader.network;

import android.view.MenuItem;

class ContextMenuItemListener implements MenuItem.OnMenuItemClickListener {

    final ContextMenuCreator creator;
    
    ContextMenuItemListener(ContextMenuCreator creator) {
        this.creator = creator;
    }

	@Override
    public boolean onMenuItemClick(MenuItem item) {
        BaseTreeActions actions = AuthSessionManager.getInstance().getTreeActions(creator.item);
        return actions == null ? false : actions.runAction(creator.activity, creator.item, item.getItemId()); 
    }

}
