/*
 * Drives LauncherActivity through Robolectric as a user would, with each test starting a fresh
 * launcher and waiting until the catalogue tab shows rows. Helpers read the visible texts of the
 * current tab's list and switch tabs directly. Others swipe through the launcher's gesture
 * handler, press Back through its window, and open the account screen to sign in or out through a
 * web form. Host.runUntil keeps pending work running until a condition holds or its time runs out,
 * and it also serves as a fixed pause when the condition is always false. The tests cover the
 * start-up state, tab swipes, Back navigation, search, paging and held and owned issues following
 * the signed-in account.
 */
package org.geometerplus.android.fbreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import org.geometerplus.fbreader.Paths;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;
import org.geometerplus.parkreader.R;

import stubs.host.Host;
import stubs.host.TabHosting;
import stubs.host.WebHosting;

/**
 * The launcher as a user starts it; stubs.host does the host's part for tabs and services. Native
 * graphics, as the start command draws, also gives these tests a sandbox of their own, so the
 * session manager's trees they change are not seen by other test classes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {
	TabHosting.HostTabActivity.class, TabHosting.HostTabHost.class,
	TabHosting.HostTabSpec.class, TabHosting.HostLocalActivityManager.class
})
public class LauncherActivityTest {
	// Kept so a test can hand the running launcher a new intent.
	private ActivityController<LauncherActivity> controller;
	private LauncherActivity launcher;

	@Before
	public void start() throws Exception {
		// The returned link is not kept; tests reach the store through ParkLink.getInstance().
		StubStore.start();
		controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		launcher = controller.get();
		// Start-up may take long, since rows() stays empty until the splash is gone, so up to 60 s
		// is allowed.
		assertTrue(Host.runUntil(() -> rows().size() > 0, 60000));
	}

	private List<String> rows() {
		final View splash = launcher.findViewById(R.id.splash);
		// While the splash shows or no tab activity exists, an empty list means "nothing loaded
		// yet".
		if (splash.getVisibility() == View.VISIBLE || launcher.getCurrentActivity() == null) {
			return new ArrayList<String>();
		}
		return texts(launcher.getCurrentActivity().findViewById(android.R.id.list), new ArrayList<String>());
	}

	// Collects texts depth first in view order. Any view that is not visible is skipped together
	// with its whole subtree, so hidden labels never count.
	private static List<String> texts(View view, List<String> out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.add(((TextView)view).getText().toString());
		} else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
				texts(((ViewGroup)view).getChildAt(i), out);
			}
		}
		return out;
	}

	private String titleBar() {
		return ((TextView)launcher.findViewById(R.id.park_tabs_title_text)).getText().toString();
	}

	private void swipe(float fromX, float toX) throws Exception {
		// A two-point stroke 100 ms long whose y moves only 10 px, so it reads as horizontal.
		// fromX below toX is a rightward swipe to the previous tab, and the reverse is leftward to
		// the next.
		final Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(new ArrayList<GesturePoint>(Arrays.asList(
			new GesturePoint(fromX, 300, 0), new GesturePoint(toX, 310, 100)
		))));
		launcher.onGesturePerformed(launcher.gestureOverlay, gesture);
		// The condition never holds, so this just runs queued work for the full 300 ms.
		Host.runUntil(() -> false, 300);
	}

	/** Bookmarks tab, menu Account: the account screen's page of this title, loaded with form. */
	private void accountPage(String title, String form) throws Exception {
		// Tab 3 is Bookmarks, and its menu item 3 opens the account screen.
		launcher.getTabHost().setCurrentTab(3);
		shadowOf(launcher.getCurrentActivity()).clickMenuItem(3);
		// Robolectric only records the activity the menu started, so the test builds it itself
		// from that recorded intent.
		final WebAuthenticationActivity account = Robolectric.buildActivity(WebAuthenticationActivity.class,
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		final ListView list = ((ListFragment)account.getSupportFragmentManager().findFragmentById(R.id.container_layout)).getListView();
		final List<String> titles = new ArrayList<String>();
		// The account list fills asynchronously; titles are read from the adapter's views so rows
		// off screen are included.
		assertTrue(Host.runUntil(() -> !account.visibleItems.isEmpty(), 30000));
		for (int i = 0; i < list.getAdapter().getCount(); ++i) {
			texts(list.getAdapter().getView(i, null, list), titles);
		}
		list.performItemClick(null, titles.indexOf(title), 0);
		Host.runUntil(() -> false, 300);
		// The page must load with HTTP status 200; signing out passes no form.
		assertEquals(200, WebHosting.load((WebView)account.findViewById(R.id.web_view), form));
	}

	/** The rows of a tab once its loads have ended. */
	private List<String> rowsOfTab(int index) throws Exception {
		launcher.getTabHost().setCurrentTab(index);
		// Rows are read only once the session manager has nothing waiting, so they show the
		// finished load, not a partial one.
		assertTrue(Host.runUntil(() -> !AuthSessionManager.getInstance().isWaiting(), 30000));
		return rows();
	}

	@Test
	public void heldAndMyIssuesFollowTheSignedInAccount() throws Exception {
		accountPage("Sign in", "login=reader%40example.org&password=reader1");
		// the reader holds No. 6 of Astronomy Monthly and has bought the free Community Bulletin No. 2
		new SoapRequest(ParkLink.getInstance(), new ParkRequestBuilder("ParkReaderHoldRelease").add("ReleaseGUID", "R101-0006")
			.add("SessionID", ParkLink.getInstance().getTree().getSessionId()).toString()).loadPublication();
		new SoapRequest(ParkLink.getInstance(), new ParkRequestBuilder("ParkReaderPurchaseRelease").add("ReleaseGUID", "R104-0002")
			.add("SessionID", ParkLink.getInstance().getTree().getSessionId()).toString()).loadPublication();
		assertEquals(Arrays.asList("Astronomy Monthly", "No. 6, 2024-06-01, 99 RUB"), rowsOfTab(1));
		assertTrue(rowsOfTab(2).toString(), rowsOfTab(2).contains("Community Bulletin"));
		// The latest dialog after My issues has loaded; it is kept so a later check can show that
		// a new dialog replaced it.
		final AlertDialog readersBox = ShadowAlertDialog.getLatestAlertDialog();

		accountPage("Sign out", null);
		accountPage("Sign in", "login=second%40example.org&password=second2");
		// After switching accounts, both tabs reload and show nothing of the first reader's held
		// or bought issues.
		assertEquals(Arrays.asList(), rowsOfTab(1));
		assertEquals(Arrays.asList(), rowsOfTab(2)); // loaded again, it says so for the new account
		assertNotSame(readersBox, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("You have no issues yet.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void startShowsTheTabsAndTheCatalogue() throws Exception {
		// The tab bar's visible labels in tab order.
		final List<String> tabs = texts(launcher.findViewById(android.R.id.tabs), new ArrayList<String>());
		assertEquals(Arrays.asList("Catalogue", "Held", "My issues", "Bookmarks"), tabs);
		assertTrue(rows().toString(), rows().containsAll(Arrays.asList("Popular", "Science", "News")));
		assertEquals("Catalogue", titleBar());
		for (int i = 0; i < 4; ++i) {
			// Start-up must leave four non-empty font files named 0.ttf to 3.ttf in the fonts
			// directory.
			assertTrue(new File(Paths.fontsDirectoryOption().getValue(), i + ".ttf").length() > 0);
		}
		// The tracker's recorded calls must include the application start event.
		assertTrue(GoogleAnalyticsTracker.getInstance().calls().contains("event Application event/Start/null/0"));
	}

	@Test
	public void swipesMoveBetweenTabsAndStopAtTheEnds() throws Exception {
		swipe(50, 400); // rightward: the previous tab, none before the first
		assertEquals(0, launcher.getTabHost().getCurrentTab());
		swipe(400, 50); // leftward: the next tab
		assertEquals(1, launcher.getTabHost().getCurrentTab());
		// After a tab change the title bar shows the new tab's own title.
		assertEquals(((NetworkItem)launcher.getCurrentActivity()).getTabTitle().toString(), titleBar());
		swipe(400, 50);
		swipe(400, 50);
		// Three more leftward swipes from tab 1 would go one past the last tab, but the launcher
		// stays on tab 3.
		swipe(400, 50);
		assertEquals(3, launcher.getTabHost().getCurrentTab());
		swipe(50, 400);
		assertEquals(2, launcher.getTabHost().getCurrentTab());
	}

	private NetworkCatalogActivity tab() {
		return (NetworkCatalogActivity)launcher.getCurrentActivity();
	}

	/** The texts of the opened issue's pane. */
	private List<String> pane() {
		return texts(tab().findViewById(R.id.empty_leaf), new ArrayList<String>());
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Every wait here allows up to 30 s.
		assertTrue(Host.runUntil(condition, 30000));
	}

	/** Taps the row that shows a text starting with this one. */
	private void tap(String text) throws Exception {
		// Only on-screen children are searched, so the position passed adds the first visible
		// position to the child index.
		final ListView list = tab().getListView();
		for (int i = 0; i < list.getChildCount(); ++i) {
			for (String shown : texts(list.getChildAt(i), new ArrayList<String>())) {
				if (shown.startsWith(text)) {
					list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
					return;
				}
			}
		}
		// Failing lists the rows that were shown, to make the mismatch readable.
		throw new AssertionError(text + " not in " + rows());
	}

	/** Back pressed and released, sent to the launcher's window as a device sends it. */
	private void back() throws Exception {
		// Dispatched through the decor view so the key takes the launcher's normal route to the
		// current tab.
		final View window = launcher.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.runUntil(() -> false, 300);
	}

	@Test
	public void backGoesUpOneLevelEvenDuringALoadAndLeavesOnlyFromTheTop() throws Exception {
		tap("Hobbies and Travel");
		waitFor(() -> rows().contains("Railway Journeys"));
		back();
		// One Back from a publication list returns to the top category list.
		assertEquals(List.of("Popular", "Science", "News", "Hobbies and Travel"), rows());
		tap("Science");
		waitFor(() -> rows().contains("Ocean Science"));
		tap("Ocean Science");
		waitFor(() -> tab().currentTree instanceof AuthenticatedCatalog); // its issue opens, still loading
		// The open issue's id, used to wait until the session manager no longer counts it as
		// active.
		final String issue = tab().currentTree.getUniqueKey().id;
		back();
		// A Back while the issue is loading must end its session and close its pane, leaving the
		// publication list.
		waitFor(() -> !AuthSessionManager.getInstance().isActive(issue));
		assertTrue(rows().toString(), rows().contains("Ocean Science"));
		assertTrue(pane().toString(), pane().isEmpty());
		back();
		// A Back from a category level goes up a level without finishing the launcher.
		assertFalse(launcher.isFinishing());
		back(); // at the top, the tab's own Back handling ends it
		assertTrue(tab().isFinishing());
	}

	@Test
	public void backFromAnArchiveIssueShowsTheArchiveListAlone() throws Exception {
		tap("Hobbies and Travel");
		waitFor(() -> rows().contains("Railway Journeys"));
		tap("Railway Journeys");
		waitFor(() -> pane().contains("Archive issues"));
		// Opens the publication's archive, listing its issues with dates and prices.
		tab().findViewById(R.id.network_book_archive_container).performClick();
		waitFor(() -> rows().contains("No. 1, 2024-01-01"));
		tap("No. 1,");
		waitFor(() -> pane().contains("Railway Journeys 1/2024-01-01"));
		back();
		// Back from an archive issue closes its pane but keeps the archive list, whose rows
		// include other issues with prices.
		assertTrue(pane().toString(), pane().isEmpty());
		assertTrue(rows().toString(), rows().contains("No. 2, 2024-02-01, 69 RUB"));
	}

	@Test
	public void searchReachesTheCurrentTab() throws Exception {
		// newIntent delivers the search the way the system hands it to a running launcher, which
		// passes it on to the current tab.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "garden"));
		assertTrue(Host.runUntil(() -> rows().contains("Garden Notes"), 30000));
	}

	@Test
	@Config(qualifiers = "w480dp-h580dp-mdpi") // the tab's list shows 8 rows
	public void popularListsAllNinePublicationsWithoutAScroll() throws Exception {
		final ListView list = ((ListActivity)launcher.getCurrentActivity()).getListView();
		list.performItemClick(list.getChildAt(0), 0, 0); // Popular: a first page of 8
		// Weekend Traveller is the ninth publication, beyond the first page of 8, so its
		// appearance shows the next page was fetched with no scroll.
		assertTrue(Host.runUntil(() -> rows().contains("Weekend Traveller"), 30000));
	}
}
