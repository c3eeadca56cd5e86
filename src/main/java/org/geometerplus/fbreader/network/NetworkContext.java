package org.geometerplus.fbreader.network;

import java.util.Map;

import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;

/**
 * A store network: its site name (by which NetworkLibrary finds it), its urls by key and its
 * session. Title, summary, icon and language are not kept, as nothing reads them.
 */
public abstract class NetworkContext {
	protected final Map<String,String> urls;
	private final String mySiteName;

	protected NetworkContext(String siteName, String title, String summary, String icon, String language, Map<String,String> urls) {
		mySiteName = siteName;
		this.urls = urls;
	}

	public String getSiteName() {
		return mySiteName;
	}

	public String getUrl(String key) {
		return urls.get(key);
	}

	/**
	 * The main (API) url.
	 */
	public String getUrl() {
		return getUrl("main");
	}

	public abstract NetworkAuthenticationManager getAuthenticationManager();

	public abstract String getMineUrl();

	public abstract String getHeldUrl();

	public abstract NetworkCatalogItem createCatalogItem(String url);

	/**
	 * Turns a url of the network's own form into one that can be fetched; others are returned as
	 * they are.
	 */
	public String rewriteUrl(String url) {
		return url;
	}
}
