/*
 * After each reported finish, checks whether the exact logout URL was loaded; if so it clears the
 * session and pops the page.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.webkit.WebView;

import org.geometerplus.android.fbreader.network.WebAuthenticationActivity;

class LogOutWebViewClient extends BaseWebViewClient {
	final LogOutPage page;

	LogOutWebViewClient(LogOutPage page, LoadHandler handler) {
		super(handler);
		this.page = page;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Exact string match: any other URL, even with extra parameters, leaves the session alone.
		if ("https://account.example/action.php?action=logout".equals(url)) {
			// Empty name and session with id -1 are what the session is reset to.
			page.link.getTree().setSession("", "", -1);
			WebAuthenticationActivity.class.cast(page.getActivity()).getSupportFragmentManager().popBackStack();
		}
	}
}
