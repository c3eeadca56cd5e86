/*
 * OK button handler for RegisterPage; it runs the same submit path as the keyboard action.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.view.View;

class RegisterClickListener implements View.OnClickListener {
	final RegisterPage page;

	RegisterClickListener(RegisterPage page) {
		this.page = page;
	}

	@Override
	public void onClick(View v) {
		page.submit();
	}
}
