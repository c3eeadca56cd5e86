/*
 * Hands each client that binds a new LibraryServiceImpl built on this service.
 */
package org.geometerplus.android.fbreader.libraryService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LibraryService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new LibraryServiceImpl(this);
	}
}
