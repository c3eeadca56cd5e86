/*
 * Default WebView client for the auth pages, which reports load events to a LoadHandler as
 * messages. A page start sends what 1 with the current time, a finish sends what 2, and a link
 * tapped while offline sends what -1 with the connection error text. notifyPageLoaded sends the
 * finish message with a runnable attached.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.geometerplus.android.util.ConnectionChecker;

public class BaseWebViewClient extends WebViewClient {
	private final LoadHandler handler;

	public BaseWebViewClient(LoadHandler handler) {
		this.handler = handler;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Links are reloaded in this same view only when online.
		if (ConnectionChecker.getInstance().isConnected(true)) {
			view.loadUrl(url);
		} else {
			handler.sendMessage(handler.obtainMessage(-1, ConnectionChecker.ErrorMsg));
		}
		// The link is loaded above, or not at all when offline, so the WebView does not load it.
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		handler.sendMessage(handler.obtainMessage(1, System.currentTimeMillis()));
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// No finish message is sent while the view has no current URL.
		if (view.getUrl() != null) {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Same null-URL rule as onPageFinished, but the message carries the given runnable as its
	 * object.
	 */
	public void notifyPageLoaded(WebView view, String url, Runnable runnable) {
		if (view.getUrl() != null) {
			handler.sendMessage(handler.obtainMessage(2, runnable));
		}
	}
}
