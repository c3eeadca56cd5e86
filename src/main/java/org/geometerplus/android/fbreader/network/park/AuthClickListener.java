/*
 * Answers the login prompt shown by ParkSchemeHandler. The positive button starts
 * WebAuthenticationActivity with the link name park.ru and FLAG_ACTIVITY_PREVIOUS_IS_TOP. Every
 * button then finishes the handler activity, and so does a cancel, which RefillCancelListener
 * passes here as the negative button.
 */
package org.geometerplus.android.fbreader.network.park;

import android.content.DialogInterface;
import android.content.Intent;

import org.geometerplus.android.fbreader.network.WebAuthenticationActivity;

class AuthClickListener implements DialogInterface.OnClickListener {

	final ParkSchemeHandler activity;

	AuthClickListener(ParkSchemeHandler activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.startActivity(
					new Intent(activity.getApplicationContext(),
							WebAuthenticationActivity.class).putExtra(
							"org.geometerplus.android.fbreader.network.LinkName", "park.ru").addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
			);
		}
		activity.finish();
	}
}
