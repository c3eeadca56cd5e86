package org.geometerplus.fbreader.library;

import java.util.List;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/**
 * The local book library: downloaded books, the issue info of each, and the bookmarks made in
 * them. The storage that opens it registers itself as the instance; there is none before.
 */
public abstract class BookLibrary {
	private static BookLibrary ourInstance;

	public static BookLibrary getInstance() {
		return ourInstance;
	}

	protected BookLibrary() {
		ourInstance = this;
	}

	/**
	 * Returns the id of the latest book with this issue GUID, or -1.
	 */
	public abstract long getBookId(String guid);

	public abstract void setIssueInfo(long bookId, ParkIssueInfo info);

	public abstract LibraryBook getLibraryBook(long id);

	/**
	 * Removes all library bookmarks; books and their issue info stay.
	 */
	public abstract void clear();

	/**
	 * Returns the file of the book with this issue GUID, or null when there is none or its file
	 * is gone.
	 */
	public ZLFile getBookFile(String guid) {
		final long id = getBookId(guid);
		final Book book = id == -1 ? null : Book.getById(id);
		return book != null ? book.File : null;
	}

	/**
	 * Returns the issue GUID a bookmark in this book refers to, or null.
	 */
	public String getBookReference(long bookId) {
		final ParkIssueInfo info = loadIssueInfo(bookId);
		return info != null ? info.guid : null;
	}

	protected abstract Book loadBook(long id);

	protected abstract Book loadBook(String path);

	protected abstract Book saveBook(String path, String title, int xorBase);

	protected abstract ParkIssueInfo loadIssueInfo(long bookId);

	protected abstract List<LibraryBook> loadBookmarks();

	protected abstract long saveBookmark(LibraryBook bookmark);

	protected abstract void deleteBookmark(long id);
}
