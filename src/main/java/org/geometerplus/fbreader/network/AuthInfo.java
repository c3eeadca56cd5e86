package org.geometerplus.fbreader.network;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * An issue that its user may read once bought: its number, its date and its
 * articles (filled by the loads of its tree). loadChildren delivers the issue's articles to a collector.
 */
public abstract class AuthInfo extends NetworkBookItem {
	public final String issueNumber;
	public final String issueDate;
	public final List<ArticleItem> articles;

	@SuppressWarnings("unchecked")
	protected AuthInfo(NetworkContext link, String title, String summary, NetworkUrlInfo cover, String id, String issueNumber, String issueDate, List articles) {
		super(link, title, summary, cover, id);
		this.issueNumber = issueNumber;
		this.issueDate = issueDate;
		this.articles = new ArrayList<ArticleItem>(articles);
	}

	/**
	 * Builds the urls again for the current session.
	 */
	public abstract void reload();

	public abstract void loadChildren(NetworkItemCollector collector) throws ZLNetworkException;

	/**
	 * The articles of an issue do not change once loaded.
	 */
	public boolean needsReload() {
		return false;
	}
}
