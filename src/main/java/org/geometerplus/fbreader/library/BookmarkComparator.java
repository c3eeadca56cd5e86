package org.geometerplus.fbreader.library;

import java.util.Comparator;

/**
 * Library bookmarks, newest first (by creation date).
 */
public class BookmarkComparator implements Comparator<LibraryBook> {
	public int compare(LibraryBook first, LibraryBook second) {
		return second.getDate(0).compareTo(first.getDate(0));
	}
}
