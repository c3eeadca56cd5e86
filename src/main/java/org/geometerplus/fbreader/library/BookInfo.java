package org.geometerplus.fbreader.library;

/**
 * What a bookmark list shows of a book: issue GUID, title, author and local path ("" if none).
 */
public class BookInfo {
	public final String id;
	public final String title;
	public final String author;
	public final String path;

	public BookInfo(String id, String title, String author, String path) {
		this.id = id;
		this.title = title;
		this.author = author;
		this.path = path;
	}
}
