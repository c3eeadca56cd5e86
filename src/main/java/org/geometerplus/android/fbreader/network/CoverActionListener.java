package org.geometerplus.android.fbreader.network;

import android.view.View;

/**
 * Runs an action of the leaf screen's book (its cover or a button), then updates the screen.
 */
class CoverActionListener implements View.OnClickListener {
	final NetworkLeafActivity activity;
	final ItemActionProvider provider;
	final ActionItem action;

	CoverActionListener(NetworkLeafActivity activity, ItemActionProvider provider, ActionItem action) {
		this.activity = activity;
		this.provider = provider;
		this.action = action;
	}

	@Override
	public void onClick(View view) {
		provider.runAction(activity, activity.book, action.code);
		activity.onInitialized();
	}
}
