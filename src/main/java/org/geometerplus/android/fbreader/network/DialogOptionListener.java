/*
 * Dialog button handler that runs one stored action code on a tree item through the given actions
 * handler, whichever button index arrives. processItemClick attaches it to the yes button of its
 * confirmation dialog.
 */
package org.geometerplus.android.fbreader.network;

import android.content.DialogInterface;

import org.geometerplus.fbreader.network.NetworkTreeItem;

class DialogOptionListener implements DialogInterface.OnClickListener {

    final NetworkTreeActivity activity;
    final BaseTreeActions handler;
    final NetworkTreeItem item;
    final int actionType;
    
    DialogOptionListener(NetworkTreeActivity activity, BaseTreeActions handler, NetworkTreeItem item, int actionType) {
        this.activity = activity;
        this.handler = handler;
        this.item = item;
        this.actionType = actionType;
    }
    
	@Override
    public void onClick(DialogInterface dialog, int which) {
		handler.runAction(activity, item, actionType);
    }    
}
