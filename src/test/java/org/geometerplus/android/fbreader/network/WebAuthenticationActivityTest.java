/*
 * Tests the account screens against the store server that StubStore starts behind the JVM proxy.
 * Before each test, openSignedOut logs the account out, clears cookies, opens the screen for the
 * "park.ru" link and waits for its menu. list() waits until a ListFragment fills the container and
 * reads its titles; open() clicks a title and waits for the page fragment that replaces the list.
 * load() and signIn() have WebHosting fetch the page into the WebView, because Robolectric's
 * WebView loads nothing. The account singleton and CookieManager outlive each test, which is why
 * set-up resets both.
 */
package org.geometerplus.android.fbreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.parkreader.R;

import stubs.host.WebHosting;
import stubs.server.StoreServer;

/**
 * The account screens with the stub store server, which the JVM proxy puts behind the app's hosts.
 * Robolectric's WebView loads nothing: stubs.host.WebHosting plays its part (fetches the page,
 * hands its cookies to CookieManager, fires the page callbacks).
 */
@RunWith(RobolectricTestRunner.class)
public class WebAuthenticationActivityTest {
	/**
	 * The menu titles expected, in screen order, for a signed-out and a signed-in account.
	 */
	private static final List<String> SIGNED_OUT = Arrays.asList("Sign in", "Register", "About");
	private static final List<String> SIGNED_IN = Arrays.asList("Refill account", "Promo code", "About me",
		"Payment history", "Sign-in settings", "Change password", "About", "Sign out");

	private ActivityController<WebAuthenticationActivity> controller;
	private WebAuthenticationActivity activity;

	/**
	 * Besides stopping the server, clears the http proxy properties that StubStore set.
	 */
	@AfterClass
	public static void stopServer() {
		StoreServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void openSignedOut() throws Exception {
		StubStore.start();
		AnalyticsTracker.setContext(RuntimeEnvironment.getApplication()); // as the launcher does
		// Logs out before the screen opens, so each test starts signed out whatever an earlier
		// test left behind.
		account().logout();
		CookieManager.getInstance().removeAllCookies(null);
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAuthenticationActivity.class)
			.putExtra("org.geometerplus.android.fbreader.network.LinkName", "park.ru");
		controller = Robolectric.buildActivity(WebAuthenticationActivity.class, intent).setup();
		activity = controller.get();
		// visibleItems fills once the screen has built its menu.
		waitFor(() -> !activity.visibleItems.isEmpty());
	}

	private static ParkReaderAuthenticationManager account() {
		return ParkLink.getInstance().getTree();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The loop gives up after 1000 rounds of 10 ms sleeps; the assertion then fails the test.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container_layout);
	}

	private List<String> list() throws Exception {
		waitFor(() -> shown() instanceof ListFragment);
		final ListAdapter adapter = ((ListFragment)shown()).getListAdapter();
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); ++i) {
			// Each row is built with no view to reuse and no parent; the adapter's row view is a
			// TextView.
			titles.add(((TextView)adapter.getView(i, null, null)).getText().toString());
		}
		return titles;
	}

	private View open(String title) throws Exception {
		final int position = list().indexOf(title);
		((ListFragment)shown()).getListView().performItemClick(null, position, position);
		// The list is gone once the page fragment has taken the container.
		waitFor(() -> !(shown() instanceof ListFragment));
		return shown().getView();
	}

	private static String url(View page) {
		// The shadow records the URL the page asked its WebView to load, even though nothing is
		// loaded.
		return shadowOf((WebView)page.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	/** The page's WebView, loaded as the host would (a POST if form is given). */
	private void load(View page, String form) throws Exception {
		// Fetching the page must return HTTP 200; a null form makes a plain GET.
		assertEquals(200, WebHosting.load((WebView)page.findViewById(R.id.web_view), form));
	}

	private void signIn(View page, String password) throws Exception {
		// the site's cookie need not come first
		CookieManager.getInstance().setCookie("https://account.example/", "lang=en");
		// The form is URL-encoded; %40 is the @ in the address.
		load(page, "login=reader%40example.org&password=" + password);
	}

	private static String text(View page, int id) {
		return ((TextView)page.findViewById(id)).getText().toString();
	}

	@Test
	public void openedSignedOutListsSignInRegisterAbout() throws Exception {
		assertEquals(SIGNED_OUT, list());
	}

	@Test
	public void openedAgainAfterRotationItListsEachPageOnce() throws Exception {
		// recreate() plays a rotation; the container must then hold a single child, so the page is
		// not added twice.
		activity = controller.recreate().get();
		waitFor(() -> !activity.visibleItems.isEmpty());
		assertEquals(1, ((ViewGroup)activity.findViewById(R.id.container_layout)).getChildCount());
		assertEquals(SIGNED_OUT, list());
	}

	@Test
	public void signingInShowsTheSignedInListAndKeepsTheSession() throws Exception {
		final View page = open("Sign in");
		assertEquals("https://account.example/android/", url(page)); // the password goes over TLS
		signIn(page, "reader1");
		assertEquals(SIGNED_IN, list());
		// The server assigns the reader user id 1001.
		assertEquals(1001, account().getUserId());
		assertTrue(account().isAuthorised(true));
		assertEquals("https://account.example/android/change_password/", url(open("Change password")));
	}

	@Test
	public void signingInAsADialogRunsTheWaitingActionAndCloses() throws Exception {
		final boolean[] ran = new boolean[1];
		// Starting with a pending action opens the screen in dialog form. The started intent is
		// built into a new activity, whose page shows directly with no list.
		WebAuthenticationActivity.start(activity, ParkLink.getInstance(), () -> ran[0] = true);
		activity = Robolectric.buildActivity(WebAuthenticationActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		waitFor(() -> shown() != null);
		signIn(shown().getView(), "reader1");
		assertTrue(ran[0]);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPasswordLeavesItSignedOut() throws Exception {
		signIn(open("Sign in"), "wrong");
		// After a failed sign-in the page stays on screen and no list comes back.
		assertFalse(shown() instanceof ListFragment);
		assertFalse(account().isAuthorised());
	}

	@Test
	public void registrationChecksTheEmailThenRegistersSignedOut() throws Exception {
		final View page = open("Register");
		((TextView)page.findViewById(R.id.password_edit)).setText("secret");
		((TextView)page.findViewById(R.id.email_edit)).setText("new reader@example");
		page.findViewById(R.id.button_ok).performClick();
		assertEquals("Incorrect e-mail address", text(page, R.id.error));

		((TextView)page.findViewById(R.id.email_edit)).setText("new.reader@example.org");
		page.findViewById(R.id.button_ok).performClick();
		// The OK button is hidden once the server has confirmed the registration.
		waitFor(() -> page.findViewById(R.id.button_ok).getVisibility() == View.GONE);
		assertEquals("You are registered.\nYou can sign in now.", text(page, R.id.email_text));
		assertFalse(account().isAuthorised());
		page.findViewById(R.id.button_cancel).performClick(); // Back
		assertEquals(SIGNED_OUT, list());
	}

	@Test
	public void signingOutReturnsToTheSignedOutList() throws Exception {
		signIn(open("Sign in"), "reader1");
		// The Sign out page is fetched with a GET, and that fetch ends the session.
		load(open("Sign out"), null);
		assertEquals(SIGNED_OUT, list());
		assertFalse(account().isAuthorised());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		assertEquals("Magazine reader\nVersion 1.0", text(open("About"), R.id.contents));
	}
}
