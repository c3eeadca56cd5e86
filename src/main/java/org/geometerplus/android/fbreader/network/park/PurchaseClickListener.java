package org.geometerplus.android.fbreader.network.park;

import android.content.DialogInterface;

/**
 * OK on the purchase question buys the issue; any other button closes the activity.
 */
class PurchaseClickListener implements DialogInterface.OnClickListener {
	final ParkSchemeHandler activity;

	PurchaseClickListener(ParkSchemeHandler activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.startPurchase();
		} else {
			activity.finish();
		}
	}
}
