/*
 * Handler that doubles as the listener of its own not-enough-money dialog: handleMessage reads
 * msg.obj as a ZLNetworkException or null, and the dialog's refill button and its cancel come back
 * to onClick and onCancel.
 */
package org.geometerplus.android.fbreader.network.park;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import org.geometerplus.android.fbreader.network.AccountRefillDialog;
import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.resources.ZLResource;

/**
 * On the UI thread, after the purchase: success starts the download. Not enough money offers the
 * account refill (its button) and closes the activity when cancelled; another error is shown and
 * closes it.
 */
class PurchaseCallback extends Handler implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	final ParkSchemeHandler activity;
	final NetworkAuthenticationManager mgr;

	PurchaseCallback(ParkSchemeHandler activity, NetworkAuthenticationManager mgr) {
		this.activity = activity;
		this.mgr = mgr;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any other obj type would fail this cast; null means the purchase went through.
		final ZLNetworkException exception = (ZLNetworkException)msg.obj;
		if (exception == null) {
			activity.startDownload();
		} else if ("purchaseNotEnoughMoney".equals(exception.getCode())) {
			final ZLResource dialogResource = ZLResource.resource("dialog");
			// The dialog has only the refill button; it does not finish the activity, while
			// cancelling does.
			new AlertDialog.Builder(activity)
				.setTitle(dialogResource.getResource("networkError").getResource("purchaseErrorTitle").getValue())
				.setMessage(exception.getMessage())
				.setIcon(0)
				.setPositiveButton(dialogResource.getResource("button").getResource("refillAccount").getValue(), this)
				.setOnCancelListener(this)
				.create().show();
		} else {
			// Any code other than purchaseNotEnoughMoney gets the plain error, and closing it
			// finishes the activity.
			UIUtil.showErrorMessage(activity, exception.getMessage(), activity::finish);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The refill targets mgr's network, and the activity stays open behind the refill dialog.
		new AccountRefillDialog().show(activity, mgr.network);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog, for example with the back key, ends the flow by finishing the
		// activity.
		activity.finish();
	}
}
