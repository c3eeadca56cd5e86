package org.geometerplus.android.fbreader.network.park;

import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * Off the UI thread: buys the issue unless it is bought already, then tells the callback (obj:
 * the ZLNetworkException, null on success).
 */
class PurchaseRunner implements Runnable {
	final ParkSchemeHandler activity;
	final NetworkAuthenticationManager mgr;
	final PurchaseCallback callback;

	PurchaseRunner(ParkSchemeHandler activity, NetworkAuthenticationManager mgr, PurchaseCallback callback) {
		this.activity = activity;
		this.mgr = mgr;
		this.callback = callback;
	}

	@Override
	public void run() {
		ZLNetworkException exception = null;
		try {
			if (!activity.purchased) {
				mgr.getItemInfo(activity.issueItem);
			}
		} catch (ZLNetworkException e) {
			exception = e;
			e.log();
		}
		callback.sendMessage(callback.obtainMessage(0, exception));
	}
}
