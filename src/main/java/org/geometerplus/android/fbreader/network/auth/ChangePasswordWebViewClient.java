/*
 * Watches the password form's loads: a start on an "action.php" URL marks the change as done, and
 * the finish after that closes the page.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.graphics.Bitmap;
import android.webkit.WebView;

class ChangePasswordWebViewClient extends BaseWebViewClient {
	final ChangePasswordPage page;

	ChangePasswordWebViewClient(ChangePasswordPage page, LoadHandler handler) {
		super(handler);
		this.page = page;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Any URL containing the text matches, query or path alike.
		if (url.contains("action.php")) {
			page.passwordChanged = true;
		}
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// The base finish message is sent first; the page is popped only when the view has a URL,
		// the same case in which that message goes out.
		super.onPageFinished(view, url);
		if (page.passwordChanged && null != view.getUrl()) {
			page.getActivity().getSupportFragmentManager().popBackStack();
		}
	}
}
