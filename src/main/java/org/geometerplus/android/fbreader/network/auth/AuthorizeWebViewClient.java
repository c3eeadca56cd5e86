/*
 * After each finished load, reads the session cookie for the loaded URL. Until it shows a
 * signed-in session, the plain finish is reported. Once it does, the session is stored in the
 * link's tree and the finish is reported with the page's reloadAction attached.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.webkit.CookieManager;
import android.webkit.WebView;

class AuthorizeWebViewClient extends BaseWebViewClient {
	final AuthorizePage page;

	AuthorizeWebViewClient(AuthorizePage page, LoadHandler handler) {
		super(handler);
		this.page = page;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		SessionCookie cookie = CookieParser.parseSessionCookie(CookieManager.getInstance(), url);
		// A missing cookie and an unauthorised one are handled alike.
		if (cookie == null || !cookie.authorized) {
			super.onPageFinished(view, url);
		} else {
			// Session is stored before the finish message is queued, so the runnable sees it.
			page.link.getTree().setSession(cookie.userName, cookie.sessionId, cookie.userId);
			super.notifyPageLoaded(view, url, page.reloadAction);
		}
	}
}
