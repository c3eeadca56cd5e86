package org.geometerplus.fbreader.network;

/**
 * A url of a book file with its format and kind.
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
}
