/*
 * Loads the logout action in a WebView, offered only to authorised users; its client clears the
 * session and closes the page once that URL finishes.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.webkit.WebViewClient;

import org.geometerplus.android.fbreader.network.FragmentType;

public class LogOutPage extends WebPage {
	public LogOutPage() {
		super("https://account.example/action.php?action=logout");
	}

	@Override
	public boolean update(boolean authorised) {
		return authorised;
	}

	@Override
	public FragmentType getType() {
		return FragmentType.LogOut;
	}

	@Override
	protected WebViewClient createWebViewClient() {
		return new LogOutWebViewClient(this, handler);
	}
}
