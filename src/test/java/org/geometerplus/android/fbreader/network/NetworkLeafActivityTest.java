/*
 * Drives the single-issue screen under Robolectric against the store server that StubStore starts.
 * The test registers a new user, clicks through the catalogue root to open an issue, then builds
 * the leaf activity with a bare intent. It checks the title, cover, visible buttons and info rows,
 * and checks that pressing the hold button makes the server list the issue as held. Robolectric
 * launches no services, so waitFor pumps the main looper and runs each queued ItemsLoadingService
 * intent in a service built on the spot. The server is stopped once, after every test in the class
 * has run.
 */
package org.geometerplus.android.fbreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.geometerplus.fbreader.network.AuthInfo;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;
import org.geometerplus.parkreader.R;

import stubs.server.StoreServer;

/**
 * The single-issue screen, started with a plain intent (it reads no extras) for the issue the
 * catalogue opened last, against the stub store server.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLeafActivityTest {
	/**
	 * Prefix of the extra keys the catalogue activity reads; for example, P + "CatalogLevel" gives
	 * the full key.
	 */
	private static final String P = "org.geometerplus.android.fbreader.network.";
	/**
	 * The four action-button slots in screen order. buttons() keeps only the visible ones, so a
	 * hidden slot leaves no gap: two visible slots give a two-element list.
	 */
	private static final int[] BUTTONS = { R.id.network_book_button0, R.id.network_book_button1, R.id.network_book_button2, R.id.network_book_button3 };

	/**
	 * The server is shared by the tests through StubStore and is stopped only once, after all of
	 * them.
	 */
	@AfterClass
	public static void stopServer() {
		StoreServer.stop();
	}

	/** Idles the main looper and runs the loads the app starts (the host's part), until condition holds. */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// The loop gives up after 1000 rounds, which is at least 10 seconds of sleeping; the final
		// assertTrue then fails the test.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedService removes each intent from the queue, so intents for any other
			// service are dropped without running.
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
				if (s.getComponent().getClassName().endsWith("ItemsLoadingService")) {
					// The round counter serves as the start id.
					Robolectric.buildService(ItemsLoadingService.class, s).create().startCommand(0, i);
				}
			}
			// A second idle lets results that the service posted to the main thread land before
			// the condition is checked again.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static List<String> buttons(NetworkLeafActivity leaf) {
		final List<String> out = new ArrayList<String>();
		for (int id : BUTTONS) {
			final TextView button = (TextView)leaf.findViewById(id);
			if (button.getVisibility() == View.VISIBLE) {
				out.add(button.getText().toString());
			}
		}
		return out;
	}

	@Test
	public void showsCoverButtonsAndContentsAndHoldsTheIssue() throws Exception {
		final ParkLink link = StubStore.start();
		AnalyticsTracker.setContext(RuntimeEnvironment.getApplication());
		// The nanoTime suffix gives each run its own address, so registration never meets an
		// existing account.
		assertTrue(link.getTree().registerUser("leaf" + System.nanoTime() + "@example.org", "secret"));
		// the catalogue opens Popular's first publication, which opens its newest issue
		final String key = link.getCatalogueUrl();
		// Level 0, with the catalogue URL as both the catalog key and the group key, opens the
		// catalogue root.
		final ActivityController<NetworkCatalogRootActivity> tab = Robolectric.buildActivity(NetworkCatalogRootActivity.class,
			new Intent(RuntimeEnvironment.getApplication(), NetworkCatalogRootActivity.class)
				.putExtra(P + "MakeInitialization", true).putExtra(P + "CatalogLevel", 0)
				.putExtra(P + "CatalogKey", key).putExtra(P + "CatalogGroupKey", key)).setup();
		final NetworkCatalogActivity catalogue = tab.get();
		// Two clicks on row 0: the first opens the publication and the second opens its newest
		// issue. Each click waits until the session manager is initialised and idle, so it lands
		// on a loaded list.
		for (int i = 0; i < 2; ++i) {
			waitFor(() -> AuthSessionManager.getInstance().isInitialized() && !AuthSessionManager.getInstance().isWaiting());
			catalogue.getListView().performItemClick(null, 0, 0);
		}
		waitFor(() -> !AuthSessionManager.getInstance().isWaiting());
		// The issue the catalogue ended on, kept so the server can be asked about it after the
		// hold.
		final AuthInfo issue = ((AuthenticatedCatalog)catalogue.currentTree).item;

		final ActivityController<NetworkLeafActivity> screen = Robolectric.buildActivity(NetworkLeafActivity.class,
			new Intent(RuntimeEnvironment.getApplication(), NetworkLeafActivity.class)).setup();
		final NetworkLeafActivity leaf = screen.get();
		assertEquals("Astronomy Monthly", leaf.getTitle().toString());
		// The cover becomes visible only once loading has finished, so the button and info checks
		// come after this wait.
		waitFor(() -> leaf.findViewById(R.id.network_book_cover).getVisibility() == View.VISIBLE);
		assertEquals(List.of("Buy for 99 RUB", "Hold"), buttons(leaf));
		final ViewGroup info = (ViewGroup)leaf.findViewById(R.id.network_book_info_container);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals("Astronomy Monthly 6/2024-06-01", ((TextView)info.getChildAt(0)).getText().toString());
		assertEquals("Contents", ((TextView)info.getChildAt(1)).getText().toString());

		// Slot 1 is the second visible button, "Hold".
		leaf.findViewById(R.id.network_book_button1).performClick();
		// The label changes only after the server's reply arrives, hence the wait.
		waitFor(() -> buttons(leaf).contains("Remove from held"));
		assertTrue(link.getTree().canRemoveItem(issue)); // the server lists it held
		// Both controllers are torn down, so the activities do not linger into later tests.
		screen.pause().stop().destroy();
		tab.pause().stop().destroy();
	}
}
