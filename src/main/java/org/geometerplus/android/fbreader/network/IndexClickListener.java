package org.geometerplus.android.fbreader.network;

import android.view.View;

class IndexClickListener implements View.OnClickListener {
    final NetworkCatalogActivity activity;
    final ItemActionProvider action;
    final int actionCode;
    final boolean refresh;

    IndexClickListener(NetworkCatalogActivity activity, ItemActionProvider action, int actionCode, boolean refresh) {
        this.activity = activity;
        this.action = action;
        this.actionCode = actionCode;
        this.refresh = refresh;
    }

    /**
     * The action runs against the tree current at click time with the fixed action code. Book info is
     * shown afterwards with refresh passed through.
     */
    public void onClick(View view) {
        this.action.runAction(this.activity, this.activity.currentTree, this.actionCode);
        this.activity.showBookInfo(this.refresh);
    }
}
