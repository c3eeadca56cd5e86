/*
 * Checks under Robolectric that a client bound to LibraryService gets a LibraryServiceBinder that
 * reports the library ready, once the books database has been opened.
 */
package org.geometerplus.android.fbreader.libraryService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.geometerplus.android.fbreader.library.BooksDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryServiceTest {
	/**
	 * Filled by the connection callback, which runs only when the main looper is idled.
	 */
	private LibraryServiceBinder bound;

	@Test
	public void boundClientSeesTheLibraryReady() {
		final Application app = RuntimeEnvironment.getApplication();
		// opened at start-up, as the app does
		new BooksDatabase(app, "TEST");
		final Intent intent = new Intent(app, LibraryService.class);
		// the host's part: Android would create the service and hand its binder to the client
		final IBinder binder = Robolectric.setupService(LibraryService.class).onBind(intent);
		// Without this registration bindService would have no binder to deliver for this
		// component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LibraryService.class), binder);

		app.bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound = (LibraryServiceBinder)service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// bindService posts onServiceConnected to the main looper; idling runs it, otherwise bound
		// would still be null at the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bound.isLibraryReady());
	}
}
