/*
 * Password-change web page, offered only to authorised users. Its client sets passwordChanged when
 * a page whose URL contains "action.php" starts, and the following finished load pops this page
 * off the back stack.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.webkit.WebViewClient;

import org.geometerplus.android.fbreader.network.FragmentType;

public class ChangePasswordPage extends WebPage {
	/**
	 * Shared with ChangePasswordWebViewClient, which both sets and reads it.
	 */
	boolean passwordChanged = false;

	public ChangePasswordPage() {
		super("https://account.example/android/change_password/");
	}

	@Override
	protected WebViewClient createWebViewClient() {
		return new ChangePasswordWebViewClient(this, handler);
	}

	@Override
	public boolean update(boolean authorised) {
		return authorised;
	}

	@Override
	public FragmentType getType() {
		return FragmentType.ChangePass;
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(resource.getResource("title").getValue());
		// Cleared on every start so a revisit does not close the page on its first load.
		passwordChanged = false;
	}
}
