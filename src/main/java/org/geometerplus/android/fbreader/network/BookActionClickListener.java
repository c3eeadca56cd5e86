/*
 * Click listener that runs one book action through NetworkTreeActions.runBookAction, taking only
 * the code of its ActionItem and the captured activity and auth info.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.view.View;

import org.geometerplus.fbreader.network.AuthInfo;

//обработчик нажатия на действие с книгой
class BookActionClickListener implements View.OnClickListener {
	final NetworkTreeActions actions;
	final Activity activity;
	final AuthInfo authInfo;
	final ActionItem action;

	BookActionClickListener(NetworkTreeActions actions, Activity activity, AuthInfo authInfo, ActionItem action) {
		this.actions = actions;
		this.activity = activity;
		this.authInfo = authInfo;
		this.action = action;
	}

	@Override
	public void onClick(View v) {
		// The url argument is null here; BookActionWithUrlClickListener is the variant that
		// supplies one.
		actions.runBookAction(activity, authInfo, action.code, null);
	}
}
