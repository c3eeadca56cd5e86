/*
 * Cancel button handler for RegisterPage: pops the host activity's fragment back stack, leaving
 * the registration form.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final RegisterPage page;

	CancelClickListener(RegisterPage page) {
		this.page = page;
	}

	@Override
	public void onClick(View v) {
		page.activity.getSupportFragmentManager().popBackStack();
	}
}
