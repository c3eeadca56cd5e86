package org.geometerplus.fbreader.network;

/**
 * An entry of a store catalog: a catalog, an issue or an article.
 */
public abstract class NetworkItem {
	public final NetworkContext link;
	public final String title;
	public final String summary;
	public final NetworkUrlInfo cover;

	protected NetworkItem(NetworkContext link, String title, String summary, NetworkUrlInfo cover) {
		this.link = link;
		this.title = title;
		this.summary = summary;
		this.cover = cover;
	}
}
