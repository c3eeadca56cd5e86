package org.geometerplus.fbreader.network;

/**
 * An article of an issue as a catalog entry.
 */
public class ArticleItem extends NetworkItem {
	public final ArticleInfo info;

	public ArticleItem(NetworkContext link, ArticleInfo info) {
		super(link, info.title, info.annotations, null);
		this.info = info;
	}
}
