/*
 * Web page showing the user's profile; update echoes the authorised flag, so only signed-in users
 * get it.
 */
package org.geometerplus.android.fbreader.network.auth;

import org.geometerplus.android.fbreader.network.FragmentType;

public class ProfilePage extends WebPage {
	public ProfilePage() {
		super("https://account.example/android/profile/");
	}

	@Override
	public boolean update(boolean authorised) {
		return authorised;
	}

	@Override
	public FragmentType getType() {
		return FragmentType.AboutMe;
	}
}
