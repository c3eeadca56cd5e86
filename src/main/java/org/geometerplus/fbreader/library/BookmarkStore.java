package org.geometerplus.fbreader.library;

import java.util.List;

/**
 * The bookmarks kept in the local book library.
 */
public class BookmarkStore {
	private static final BookmarkStore ourInstance = new BookmarkStore();

	public static BookmarkStore getInstance() {
		return ourInstance;
	}

	public List<LibraryBook> getBookmarks() {
		return BookLibrary.getInstance().loadBookmarks();
	}
}
