// Stand-in for the part of the Android host that Robolectric leaves out for web pages: on a device
// a WebView fetches the url it was given, keeps the cookies the page sets in CookieManager and
// then calls its client's page callbacks. Robolectric's WebView loads nothing, so a run that needs
// a page calls load(), which does no more than that.
package stubs.host;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Shadows;

public final class WebHosting {
	/** Loads the url the view was last given (a POST of form if form is not null); the HTTP status. */
	public static int load(WebView view, String form) throws IOException {
		final String url = Shadows.shadowOf(view).getLastLoadedUrl();
		final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		final int status = connection.getResponseCode();
		for (Map.Entry<String,List<String>> header : connection.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String cookie : header.getValue()) {
					CookieManager.getInstance().setCookie(url, cookie);
				}
			}
		}
		final WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
		client.onPageStarted(view, url, null);
		client.onPageFinished(view, url);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return status;
	}

	private WebHosting() {
	}
}
