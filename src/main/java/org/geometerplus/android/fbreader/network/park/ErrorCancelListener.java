/*
 * Treats cancelling the refill error dialog as its negative button by passing the dialog to the
 * handler's listener, so the refill activity finishes.
 */
package org.geometerplus.android.fbreader.network.park;

import android.content.DialogInterface;

class ErrorCancelListener implements DialogInterface.OnCancelListener {

	final RefillErrorHandler handler;

	ErrorCancelListener(RefillErrorHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		handler.listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}
}
