package org.geometerplus.android.fbreader.network;

import android.view.View;

class IndexClickListener implements View.OnClickListener {
    final NetworkCatalogActivity activity;
    final ItemActionProvider action;
    final int index;
    final boolean refresh;

    IndexClickListener(NetworkCatalogActivity activity, ItemActionProvider action, int index, boolean refresh) {
        this.activity = activity;
        this.action = action;
        this.index = index;
        this.refresh = refresh;
    }

    /**
     * The action runs against the tree current at click time with the fixed index. Book info is
     * shown afterwards with refresh passed through.
     */
    public void onClick(View view) {
        this.action.runAction(this.activity, this.activity.currentTree, this.index);
        this.activity.showBookInfo(this.refresh);
    }
}
