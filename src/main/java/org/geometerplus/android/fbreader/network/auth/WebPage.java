/*
 * Base for account pages that show a site page in a WebView. The client is made once in onCreate
 * through the overridable createWebViewClient and installed on each view built in onCreateView.
 * The page's fixed URL is loaded on every resume when online; offline, what -1 with the connection
 * error text goes to the shared LoadHandler instead.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.geometerplus.android.util.ConnectionChecker;
import org.geometerplus.parkreader.R;

public abstract class WebPage extends AuthFragment {
	protected WebViewClient webViewClient;
	protected WebView webView;
	/**
	 * Made with the fragment, before onCreate, so subclass clients built in createWebViewClient
	 * receive it.
	 */
	protected LoadHandler handler = new LoadHandler(this);

	protected final String url;

	protected WebPage(String url) {
		this.url = url;
	}

	protected WebViewClient createWebViewClient() {
		return new BaseWebViewClient(handler);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a field so one client serves every view this fragment builds.
		webViewClient = createWebViewClient();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.web_item, container, false);
		webView = (WebView) v.findViewById(R.id.web_view);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setOnTouchListener(new TouchFocusListener(this));
		WebSettings webSettings = webView.getSettings();
		// JavaScript is on for the site pages; password saving is off.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);

		webView.setWebViewClient(this.webViewClient);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus is requested before loading; resuming reloads the URL, discarding in-page
		// navigation.
		webView.requestFocus(View.FOCUS_DOWN);
		if (ConnectionChecker.getInstance().isConnected(true)) {
			webView.loadUrl(url);
		} else {
			handler.sendMessage(handler.obtainMessage(-1, ConnectionChecker.ErrorMsg));
		}
	}
}
