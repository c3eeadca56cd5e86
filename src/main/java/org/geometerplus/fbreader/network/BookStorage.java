package org.geometerplus.fbreader.network;

/**
 * A url of a book file with its format and kind (type): 1 the full issue, 3 the demo, 5 the
 * price, 6 a page to buy on.
 */
public class BookStorage {
	public final String url;
	public final int format;
	public final int type;

	public BookStorage(String url, int format, int type) {
		this.url = url;
		this.format = format;
		this.type = type;
	}

	/**
	 * The url without what changes from session to session.
	 */
	public String getCleanUrl() {
		return url;
	}
}
