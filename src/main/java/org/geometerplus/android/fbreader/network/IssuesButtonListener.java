/*
 * Click handler for the issue-count button. On each click it asks the issues handler for the
 * item's default action code at that moment, then runs that code on the item.
 */
package org.geometerplus.android.fbreader.network;

import android.view.View;

import org.geometerplus.fbreader.network.NetworkTreeItem;

class IssuesButtonListener implements View.OnClickListener {
    final NetworkTreeActivity activity;
    final IssuesActionHandler issuesHandler;
    final NetworkTreeItem item;
    
    IssuesButtonListener(NetworkTreeActivity activity, IssuesActionHandler issuesHandler, NetworkTreeItem item) {
        this.activity = activity;
        this.issuesHandler = issuesHandler;
        this.item = item;
    }
    
	@Override
    public void onClick(View view) {
		issuesHandler.runAction(activity, item,
				issuesHandler.getDefaultActionCode(activity, item));
    }
}
