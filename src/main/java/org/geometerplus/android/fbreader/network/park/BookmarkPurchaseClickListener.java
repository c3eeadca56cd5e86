package org.geometerplus.android.fbreader.network.park;

import android.content.DialogInterface;

/**
 * OK on the bookmark question leads to the purchase question; any other button closes the
 * activity.
 */
class BookmarkPurchaseClickListener implements DialogInterface.OnClickListener {
	final ParkSchemeHandler activity;

	BookmarkPurchaseClickListener(ParkSchemeHandler activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.confirmPurchase();
		} else {
			activity.finish();
		}
	}
}
