/*
 * Click listener that runs a book action together with a URL fixed when the listener is built,
 * handing the action code and that URL to NetworkTreeActions.runBookAction.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.view.View;

import org.geometerplus.fbreader.network.AuthInfo;

class BookActionWithUrlClickListener implements View.OnClickListener {
	final NetworkTreeActions actions;
	final Activity activity;
	final AuthInfo authInfo;
	final ActionItem action;
	/**
	 * Passed unchanged as the last argument of runBookAction on every click.
	 */
	final String url;

	BookActionWithUrlClickListener(NetworkTreeActions actions, Activity activity, AuthInfo authInfo, ActionItem action, String url) {
		this.actions = actions;
		this.activity = activity;
		this.authInfo = authInfo;
		this.action = action;
		this.url = url;
	}

	// реакция на щелчок
	@Override
	public void onClick(View v) {
		actions.runBookAction(activity, authInfo, action.code, url);
	}
}
