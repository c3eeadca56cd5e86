/*
 * Answers the refill error dialog: the positive button shows the amount dialog of
 * ParkRefillingActivity again for another try, and any other button finishes the activity.
 */
package org.geometerplus.android.fbreader.network.park;

import android.content.DialogInterface;

class RefillDialogListener implements DialogInterface.OnClickListener {
	
	final ParkRefillingActivity activity;
	
	RefillDialogListener(ParkRefillingActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.dialog.show();
		} else {
			activity.finish();
		}
	}
}
