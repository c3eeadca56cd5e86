/*
 * Adds the authorize page to the activity's container layout under the tag authorize_item, and
 * sets afterAuthRunnable to an AuthResultRunnable so that completing authorization runs any
 * pending runnable named by the intent and closes the activity.
 */
package org.geometerplus.android.fbreader.network;

import android.content.Intent;

import org.geometerplus.android.fbreader.network.auth.AuthorizePage;
import org.geometerplus.parkreader.R;

class AuthorizeFragmentRunnable implements Runnable {
	final WebAuthenticationActivity activity;
	final Intent intent;

	AuthorizeFragmentRunnable(WebAuthenticationActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public void run() {
		android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager()
				.beginTransaction();
		activity.afterAuthRunnable = new AuthResultRunnable(this);
		transaction.add(R.id.container_layout,
				new AuthorizePage(), "authorize_item");
		transaction.commit();
	}
}
