/*
 * Binder for the library service: it reuses the process-wide BooksDatabase if one is open,
 * otherwise opens one bound to the service, then wraps and initializes it. Readiness questions go
 * straight to that wrapper.
 */
package org.geometerplus.android.fbreader.libraryService;

import org.geometerplus.android.fbreader.library.BooksDatabase;
import org.geometerplus.fbreader.library.BookLibrary;
import org.geometerplus.fbreader.library.LibraryWrapper;

public final class LibraryServiceImpl extends LibraryServiceBinder {
	final LibraryService service;
	final org.geometerplus.fbreader.library.Library library;

	LibraryServiceImpl(LibraryService service) {
		this.service = service;
		// reuse the already opened book library if there is one
		BookLibrary bookLibrary = BooksDatabase.getInstance();
		if (bookLibrary == null) {
			bookLibrary = new BooksDatabase(service, "LIBRARY SERVICE");
		}
		this.library = new LibraryWrapper(bookLibrary);
		((LibraryWrapper)this.library).init();
	}

	@Override
	public boolean isLibraryReady() {
		return this.library.isReady();
	}
}
