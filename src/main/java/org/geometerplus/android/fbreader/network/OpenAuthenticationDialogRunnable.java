/*
 * Starts WebAuthenticationActivity from the stored activity with a fixed LinkName extra, the same
 * intent OpenAuthenticationRunnable builds.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.content.Intent;

//открывает экран аутентификации
final class OpenAuthenticationDialogRunnable implements Runnable {	
	final Activity activity;

	OpenAuthenticationDialogRunnable(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		//запуск активити WebAuthenticationActivity
		activity.startActivity(new Intent(activity, WebAuthenticationActivity.class)
				.putExtra("org.geometerplus.android.fbreader.network.LinkName", "park.ru"));
	}
}
