package org.geometerplus.android.fbreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import org.geometerplus.fbreader.Paths;
import org.geometerplus.parkreader.R;

import stubs.host.Host;
import stubs.host.TabHosting;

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
	private ActivityController<LauncherActivity> controller;
	private LauncherActivity launcher;

	@Before
	public void start() throws Exception {
		StubStore.start();
		controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		launcher = controller.get();
		assertTrue(Host.runUntil(() -> rows().size() > 0, 60000));
	}

	private List<String> rows() {
		final View splash = launcher.findViewById(R.id.splash);
		if (splash.getVisibility() == View.VISIBLE || launcher.getCurrentActivity() == null) {
			return new ArrayList<String>();
		}
		return texts(launcher.getCurrentActivity().findViewById(android.R.id.list), new ArrayList<String>());
	}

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
		final Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(new ArrayList<GesturePoint>(Arrays.asList(
			new GesturePoint(fromX, 300, 0), new GesturePoint(toX, 310, 100)
		))));
		launcher.onGesturePerformed(launcher.gestureOverlay, gesture);
		Host.runUntil(() -> false, 300);
	}

	@Test
	public void startShowsTheTabsAndTheCatalogue() throws Exception {
		final List<String> tabs = texts(launcher.findViewById(android.R.id.tabs), new ArrayList<String>());
		assertEquals(Arrays.asList("Catalogue", "Held", "My issues", "Bookmarks"), tabs);
		assertTrue(rows().toString(), rows().containsAll(Arrays.asList("Popular", "Science", "News")));
		assertEquals("Catalogue", titleBar());
		for (int i = 0; i < 4; ++i) {
			assertTrue(new File(Paths.fontsDirectoryOption().getValue(), i + ".ttf").length() > 0);
		}
		assertTrue(GoogleAnalyticsTracker.getInstance().calls().contains("event Application event/Start/null/0"));
	}

	@Test
	public void swipesMoveBetweenTabsAndStopAtTheEnds() throws Exception {
		swipe(50, 400); // rightward: the previous tab, none before the first
		assertEquals(0, launcher.getTabHost().getCurrentTab());
		swipe(400, 50); // leftward: the next tab
		assertEquals(1, launcher.getTabHost().getCurrentTab());
		assertEquals(((NetworkItem)launcher.getCurrentActivity()).getTabTitle().toString(), titleBar());
		swipe(400, 50);
		swipe(400, 50);
		swipe(400, 50);
		assertEquals(3, launcher.getTabHost().getCurrentTab());
		swipe(50, 400);
		assertEquals(2, launcher.getTabHost().getCurrentTab());
	}

	@Test
	public void searchReachesTheCurrentTab() throws Exception {
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "garden"));
		assertTrue(Host.runUntil(() -> rows().contains("Garden Notes"), 30000));
	}

	@Test
	@Config(qualifiers = "w480dp-h580dp-mdpi") // the tab's list shows 8 rows
	public void popularListsAllNinePublicationsWithoutAScroll() throws Exception {
		final ListView list = ((ListActivity)launcher.getCurrentActivity()).getListView();
		list.performItemClick(list.getChildAt(0), 0, 0); // Popular: a first page of 8
		assertTrue(Host.runUntil(() -> rows().contains("Weekend Traveller"), 30000));
	}
}
