/*
 * Web page for the account's auth parameters; update echoes the authorised flag, so it reports
 * true only for a signed-in user.
 */
package org.geometerplus.android.fbreader.network.auth;

import org.geometerplus.android.fbreader.network.FragmentType;

public class AuthParamsPage extends WebPage {
	public AuthParamsPage() {
		super("https://account.example/android/auth_param/");
	}

	@Override
	public boolean update(boolean authorised) {
		return authorised;
	}

	@Override
	public FragmentType getType() {
		return FragmentType.AuthParams;
	}
}
