package org.geometerplus.android.fbreader.libraryService;

import android.os.Binder;

/**
 * What a client bound to LibraryService gets: it can ask whether the library is loaded.
 */
public abstract class LibraryServiceBinder extends Binder {
	public abstract boolean isLibraryReady();
}
