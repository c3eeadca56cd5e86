/*
 * Makes cancelling a dialog act like its negative button by calling the wrapped click listener
 * with BUTTON_NEGATIVE; used by the refill dialog and by ParkSchemeHandler's prompts.
 */
package org.geometerplus.android.fbreader.network.park;

import android.app.Activity;
import android.content.DialogInterface;

class RefillCancelListener implements DialogInterface.OnCancelListener {
	
	final Activity activity;
	final DialogInterface.OnClickListener listener;
	RefillCancelListener(Activity activity, DialogInterface.OnClickListener listener) {
		this.activity = activity;
		this.listener = listener;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}
}
