/*
 * Click handler that runs an action provider's action for one item's code and then shows book
 * info, passing through the refresh flag set at construction.
 */
package org.geometerplus.android.fbreader.network;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    final NetworkCatalogActivity activity;
    final ItemActionProvider action;
    final ActionItem item;
    final boolean refresh;

    ActionClickListener(NetworkCatalogActivity activity, ItemActionProvider action, ActionItem item, boolean refresh) {
        this.activity = activity;
        this.action = action;
        this.item = item;
        this.refresh = refresh;
    }

    public void onClick(View view) {
        // currentTree is read at click time, so the action applies to whichever tree is open when
        // the click happens.
        this.action.runAction(this.activity, this.activity.currentTree, this.item.code);
        this.activity.showBookInfo(this.refresh);
    }
}
