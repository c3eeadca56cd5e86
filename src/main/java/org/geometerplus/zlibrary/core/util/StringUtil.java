package org.geometerplus.zlibrary.core.util;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class StringUtil {
	/**
	 * Gives url with the query parameter name=value appended (the cover step "s=1b").
	 */
	public static String replace(String url, String name, String value) {
		return url + (url.indexOf('?') == -1 ? '?' : '&') + name + '=' + value;
	}

	/**
	 * The host of url, for messages; url itself when it has none.
	 */
	public static String describeUrl(String url) {
		try {
			final String host = new URI(url).getHost();
			return host != null ? host : url;
		} catch (URISyntaxException e) {
			return url;
		}
	}
}
