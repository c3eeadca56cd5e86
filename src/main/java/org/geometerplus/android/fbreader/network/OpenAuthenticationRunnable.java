/*
 * Runnable that starts WebAuthenticationActivity from the stored activity with a fixed link name
 * in the LinkName extra, without waiting for a result.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.content.Intent;

final class OpenAuthenticationRunnable implements Runnable {
	final Activity activity;

	OpenAuthenticationRunnable(Activity activity) {
			this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.startActivity(
				new Intent(activity, WebAuthenticationActivity.class)
					.putExtra("org.geometerplus.android.fbreader.network.LinkName", "park.ru")
		);
	}
}
