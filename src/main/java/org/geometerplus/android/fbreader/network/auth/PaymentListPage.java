/*
 * Web page listing the user's payments; update echoes the authorised flag, so only signed-in users
 * get it.
 */
package org.geometerplus.android.fbreader.network.auth;

import org.geometerplus.android.fbreader.network.FragmentType;

public class PaymentListPage extends WebPage {
	public PaymentListPage() {
		super("https://account.example/android/payments_list/");
	}

	@Override
	public boolean update(boolean authorised) {
		return authorised;
	}

	@Override
	public FragmentType getType() {
		return FragmentType.PaymentList;
	}
}
