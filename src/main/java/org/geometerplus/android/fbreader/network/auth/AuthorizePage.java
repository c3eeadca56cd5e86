/*
 * Sign-in web page whose update returns true only while the user is not authorised. Its
 * AuthorizeWebViewClient watches the session cookie and, once it shows a sign-in, posts the
 * reloadAction taken from the activity.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.app.Activity;
import android.webkit.WebViewClient;

import org.geometerplus.android.fbreader.network.FragmentType;

public class AuthorizePage extends WebPage {
	Runnable reloadAction;

	public AuthorizePage() {
		super("https://account.example/android/");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Must follow super.onAttach, which is what sets this.activity.
		reloadAction = this.activity.getAfterAuthRunnable();
	}

	@Override
	protected WebViewClient createWebViewClient() {
		return new AuthorizeWebViewClient(this, handler);
	}

	@Override
	public boolean update(boolean authorised) {
		return !authorised;
	}

	@Override
	public FragmentType getType() {
		return FragmentType.Authorize;
	}
}
