package org.geometerplus.fbreader.library;

/**
 * The library as the library service shows it: ready once init has loaded the book library.
 */
public class LibraryWrapper implements Library {
	private final BookLibrary myLibrary;
	private volatile boolean myReady;

	public LibraryWrapper(BookLibrary library) {
		myLibrary = library;
	}

	public void init() {
		myLibrary.loadBookmarks();
		myReady = true;
	}

	public boolean isReady() {
		return myReady;
	}
}
