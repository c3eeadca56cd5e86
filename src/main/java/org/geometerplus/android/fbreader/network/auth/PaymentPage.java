/*
 * Payment web page for signed-in users (update echoes the flag). Each time the fragment stops, it
 * asks the link's tree to refresh the account, so changes made on the page are fetched.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.util.Log;

import org.geometerplus.android.fbreader.network.FragmentType;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

public class PaymentPage extends WebPage {
	public PaymentPage() {
		super("https://account.example/android/payments/");
	}

	@Override
	public boolean update(boolean authorised) {
		return authorised;
	}

	@Override
	public FragmentType getType() {
		return FragmentType.Payment;
	}

	@Override
	public void onStop() {
		try {
			// A network failure is only logged, so stopping still completes through super.onStop.
			link.getTree().updateAccount();
		} catch (ZLNetworkException e) {
			Log.e("park", "Failed to update account", e);
		}
		super.onStop();
	}
}
