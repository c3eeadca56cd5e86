/*
 * Checks that UIUtil.runWithMessage runs its action off the main thread while a progress dialog
 * shows the text for the given key, and that a second call does not run until the first action
 * ends. Three latches let the test hold the first action open, look at the dialog, confirm the
 * second action has not run, and then release the first.
 */
package org.geometerplus.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UIUtilTest {
	@Test
	public void waitMessageIsShownWhileTheActionRunsOnAWorkerThread() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(1);
		final Thread[] ranOn = new Thread[1];
		// The first action blocks on release for up to five seconds, so the dialog stays up while
		// the test inspects it.
		UIUtil.runWithMessage("synchronizingBookmarks", () -> {
			ranOn[0] = Thread.currentThread();
			started.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}, activity);
		UIUtil.runWithMessage("loadInfo", done::countDown, activity);

		assertTrue(started.await(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		final ProgressDialog dialog = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Synchronizing bookmarks...", shadowOf(dialog).getMessage());
		// The second action is queued behind the blocked first one, so within 100 ms it must not
		// have run.
		assertFalse(done.await(100, TimeUnit.MILLISECONDS));

		release.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertNotSame(Looper.getMainLooper().getThread(), ranOn[0]);
		shadowOf(Looper.getMainLooper()).idle();
		// Once both actions have ended and the looper has run, the dialog must be gone.
		assertFalse(dialog.isShowing());
	}
}
