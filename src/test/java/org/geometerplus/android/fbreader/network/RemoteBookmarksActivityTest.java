/*
 * Tests the remote bookmarks tab and the library bookmarks screen against the store server, signed
 * in as the reader. Before each test, signIn starts the server, opens the books database, logs in
 * and resets the sort option. start() then builds a screen and idle() waits for its loading.
 * Helpers read the on-screen row titles, click rows, fire context-menu items with a row position,
 * ask the server directly for its bookmark ids, and make the free issue R104-0001 look downloaded,
 * with local bookmarks in it. As these tests use the menu, item 1 opens the sort dialog and item 2
 * reloads and syncs.
 */
package org.geometerplus.android.fbreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.library.BooksDatabase;
import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BookLibrary;
import org.geometerplus.fbreader.library.BookmarkStore;
import org.geometerplus.fbreader.library.LibraryBook;
import org.geometerplus.fbreader.library.ParkIssueInfo;
import org.geometerplus.fbreader.network.NetworkBook;
import org.geometerplus.fbreader.network.NetworkBookmark;
import org.geometerplus.fbreader.network.NetworkManager;
import org.geometerplus.fbreader.network.NetworkPublication;
import org.geometerplus.fbreader.network.SyncStatus;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.options.ZLIntegerOption;

import stubs.server.StoreServer;

/**
 * The bookmarks tab (and the library bookmarks screen) against the stub store server, signed in
 * as reader@example.org, who has bookmarks 5001 (Community Bulletin №1, free), 5002 (Astronomy
 * Monthly №2, not bought) and the automatic 5003 on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteBookmarksActivityTest {
	/**
	 * The persisted sort option: 1 groups rows by issue and 0 lists them by date. signIn resets it
	 * to 0, so a test that wants groups sets 1 after set-up.
	 */
	private final ZLIntegerOption sorting = new ZLIntegerOption("network", "NetworkBookmarksActivity", 0);
	private ParkLink link;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	@AfterClass
	public static void stopServer() {
		StoreServer.stop();
	}

	/**
	 * Runs before each test. Two tests also call it directly, to sign in again after a logout or a
	 * server stop; StubStore.start keeps the server's first port.
	 */
	@Before
	public void signIn() throws Exception {
		link = StubStore.start();
		// Constructed only for its effect; the instance is not kept.
		new BooksDatabase(RuntimeEnvironment.getApplication(), "TEST");
		link.getTree().setCredentials("reader@example.org", "reader1");
		// Logs in before any screen exists, so the tab finds a session when it starts.
		link.getTree().login(false);
		sorting.setValue(0);
	}

	private void start(Class<? extends Activity> screen) throws Exception {
		// setup() runs create, start and resume; idle() then lets the first load finish.
		controller = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
		activity = controller.get();
		idle();
	}

	/** Waits for the wait-message worker (it runs its actions in order), then for the UI thread. */
	private static void idle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// The latch is counted down by an action queued last on the wait-message worker. Since the
		// worker runs its actions in order, a count of 0 means every earlier action has run.
		final CountDownLatch done = new CountDownLatch(1);
		UIUtil.runWithMessage("loadInfo", done::countDown, RuntimeEnvironment.getApplication());
		// The main looper is pumped while waiting, because worker actions post UI work that may
		// need to run before the worker can go on.
		while (done.getCount() > 0) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// One last idle applies whatever the final action posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		// Both screens under test are ListActivity subclasses.
		return ((android.app.ListActivity)activity).getListView();
	}

	/** The titles of the rows on screen. */
	private List<String> rows() {
		final List<String> titles = new ArrayList<String>();
		// getChildCount counts only the row views laid out, so these are the rows on screen, not
		// every adapter item.
		for (int i = 0; i < list().getChildCount(); ++i) {
			titles.add(((TextView)list().getChildAt(i).findViewById(R.id.bookmark_item_text)).getText().toString());
		}
		return titles;
	}

	private void click(int position) throws Exception {
		// The position doubles as the row id.
		list().performItemClick(null, position, position);
		idle();
	}

	private void contextItem(int id, int position) throws Exception {
		// getMenuInfo is overridden so the handler sees the row position, as it would after a long
		// press on that row.
		activity.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
		idle();
	}

	private List<Object> serverIds() throws Exception {
		// Queries the server directly with the current session id, bypassing the app's cache. Each
		// id is turned into a Long, so contains(5001L) matches.
		final JsonObject reply = (JsonObject)new SoapRequest(link, new ParkRequestBuilder("ParkReaderGetUserBookMarksList")
			.addParameter("SessionID", link.getTree().getSessionId()).toString()).loadPublication();
		final List<Object> ids = new ArrayList<Object>();
		for (Object id : (List<?>)reply.get(new JsonString("Result"))) {
			ids.add(((org.geometerplus.fbreader.network.json.JsonNumber)id).longValue());
		}
		return ids;
	}

	/** The free issue R104-0001 as a download leaves it: its file in the library, its issue in the cache. */
	private Book download() throws Exception {
		// REPLACE_EXISTING lets the copy overwrite a file left by an earlier test.
		final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "R104-0001.epub");
		try (InputStream in = new URL("http://127.0.0.1:" + new URL(link.getUrl("main")).getPort() + "/get_content.php?rid=R104-0001&type=epubp").openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		final Book book = Book.getByFile(ZLFile.createFileByPath(file.getPath()), -1);
		// Ties the library book to issue R104-0001 and its publication, date and number.
		BookLibrary.getInstance().setIssueInfo(book.getId(), new ParkIssueInfo("R104-0001", "Community Bulletin", "1", "2024-03-01"));
		// Fills the network cache with publication 104 and its issue, so the bookmark code can
		// resolve the issue without browsing to it.
		NetworkManager.getInstance().storePublications(Collections.singletonList(new NetworkPublication(104, 2, "Community Bulletin", true)));
		NetworkManager.getInstance().storeIssues(Collections.singletonList(new NetworkBook("R104-0001", 104, "1", "2024-03-01", "", null)));
		return book;
	}

	private static LibraryBook mark(Book book, String citation) {
		// Builds a bookmark on issue R104-0001 and saves it in the library, where the tab picks it
		// up as a local bookmark not yet on the server.
		final LibraryBook mark = new LibraryBook(-1, book.getId(), book.title, citation, new Date(), null, null, 0, null, -1, 0, 0, true, "R104-0001", "", 42, "");
		mark.save();
		return mark;
	}

	@Test
	public void theTabShowsTheServerBookmarksGroupedByIssueAndGroupsOpen() throws Exception {
		sorting.setValue(1);
		start(RemoteBookmarksActivity.class);
		// Grouped by issue, the two server bookmarks show as two issue rows, in this order.
		assertEquals(Arrays.asList("Astronomy Monthly №2", "Community Bulletin №1"), rows());
		// Row 1 is the Community Bulletin group; opening it lists its single bookmark and puts the
		// issue in the tab title.
		click(1);
		assertEquals(Arrays.asList("Community Bulletin"), rows());
		assertEquals("Bookmarks / Community Bulletin №1", ((NetworkItem)activity).getTabTitle().toString());
		// The back key leaves the group and returns to the issue rows instead of finishing the
		// activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(2, rows().size());
		assertEquals("Bookmarks", ((NetworkItem)activity).getTabTitle().toString());
	}

	@Test
	public void theSortDialogSwitchesToByDate() throws Exception {
		sorting.setValue(1);
		start(RemoteBookmarksActivity.class);
		// Menu item 1 opens the sort dialog, and choice 0 sets by-date order, which is saved to
		// the option.
		shadowOf(activity).clickMenuItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(Arrays.asList("Astronomy Monthly", "Community Bulletin"), rows());
		assertEquals(0, sorting.getValue());
	}

	@Test
	public void bookmarksMadeHereAreListedThenUploadedOnReload() throws Exception {
		final Book book = download();
		start(RemoteBookmarksActivity.class);
		final LibraryBook first = mark(book, "first");
		final LibraryBook second = mark(book, "second");
		// Pausing and resuming makes the tab reread the library bookmarks made after it started.
		controller.pause().resume();
		idle();
		assertEquals(4, rows().size());

		shadowOf(activity).clickMenuItem(2);
		idle();
		for (LibraryBook mark : Arrays.asList(first, second)) {
			// Each local bookmark's network record is found by its library id and must now carry a
			// server id that the server lists.
			final NetworkBookmark uploaded = NetworkManager.getInstance().loadBookmarkByLocalId(mark.getId());
			assertEquals(SyncStatus.SYNCHRONISED, uploaded.status);
			assertTrue(serverIds().contains(uploaded.remoteId));
		}
		assertEquals(4, rows().size());
	}

	@Test
	public void deleteRemovesTheBookmarkHereAndOnTheServer() throws Exception {
		start(RemoteBookmarksActivity.class);
		// Context item 1 deletes the row found by its title, here bookmark 5001.
		contextItem(1, rows().indexOf("Community Bulletin"));
		assertEquals(Arrays.asList("Astronomy Monthly"), rows());
		assertFalse(serverIds().contains(5001L));
		// Only 5002 is left in the local cache.
		assertEquals(1, NetworkManager.getInstance().loadAllBookmarks().size());
	}

	@Test
	public void aBookmarkRemovedFromTheLibraryIsDeletedOnTheServerAtTheNextSync() throws Exception {
		download();
		start(RemoteBookmarksActivity.class);
		// The first library bookmark is removed outside the tab; the sync that follows must delete
		// 5001 on the server and drop its row.
		BookmarkStore.getInstance().getBookmarks().get(0).delete();
		shadowOf(activity).clickMenuItem(2);
		idle();
		assertFalse(serverIds().contains(5001L));
		assertEquals(Arrays.asList("Astronomy Monthly"), rows());
	}

	@Test
	public void openingABookmarkOfADownloadedIssueStartsTheReaderAtIt() throws Exception {
		final Book book = download();
		start(RemoteBookmarksActivity.class);
		// In date order, row 1 is 5001, whose issue is downloaded, so the reader starts on that
		// file and at the bookmark's position.
		click(1);
		final Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(book.path, reader.getData().getPath());
		final long id = reader.getLongExtra("org.geometerplus.zlibrary.ui.android.library.Bookmark", -1);
		// The reader receives a library bookmark id, and that bookmark's shift must be 120.
		assertEquals(120, BookLibrary.getInstance().getLibraryBook(id).shift);

		// 5002 is in an issue not bought: the purchase link opens
		click(0);
		// The purchase link names the issue R101-0002.
		assertEquals("parkru://{R101-0002}", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void openingARemoteBookmarkOfAFreeIssueDownloadsItThenABookmarkMadeInItIsListedAndUploaded() throws Exception {
		// what the launcher does at start-up
		AuthSessionManager.getInstance().initialize(null);
		AnalyticsTracker.setContext(RuntimeEnvironment.getApplication());
		start(RemoteBookmarksActivity.class);
		// 5001's issue is not downloaded here, so the click starts the downloader service instead
		// of the reader.
		click(1);
		assertEquals(-1, NetworkManager.getInstance().loadPublication(104).type); // kept without a type, as the bookmark has none
		final Intent download = shadowOf(activity).getNextStartedService();
		assertEquals(BookDownloaderService.class.getName(), download.getComponent().getClassName());
		assertEquals(1, download.getIntExtra("org.geometerplus.android.fbreader.network.ReferenceType", 0));

		// the host's part: Robolectric starts no service
		Robolectric.buildService(BookDownloaderService.class, download).create().startCommand(0, 1);
		Intent reader = null;
		// After the download the reader is started; up to 1000 idle rounds are allowed for that.
		for (int i = 0; i < 1000 && (reader = shadowOf(activity).getNextStartedActivity()) == null; ++i) {
			idle();
		}
		// the reader marks a place in the issue
		final LibraryBook mark = mark(Book.getByPath(reader.getData().getPath()), "reader");
		controller.pause().resume();
		idle();
		// The two server rows plus the bookmark made in the reader give 3 rows.
		assertEquals(3, rows().size());
		shadowOf(activity).clickMenuItem(2);
		idle();
		// The sync uploads the reader's bookmark, and its server id must then appear on the
		// server.
		assertTrue(serverIds().contains(NetworkManager.getInstance().loadBookmarkByLocalId(mark.getId()).remoteId));
	}

	@Test
	public void withoutASessionTheAccountScreenOpensOnceAndSyncFollowsSignIn() throws Exception {
		// Without a session, starting the tab opens the account screen.
		link.getTree().logout();
		start(RemoteBookmarksActivity.class);
		final Intent account = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebAuthenticationActivity.class.getName(), account.getComponent().getClassName());
		// A later resume must not open the account screen a second time.
		controller.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivity());

		signIn();
		// what the account screen does once signed in
		((Runnable)WebAuthenticationActivity.pendingRunnables.remove(account.getIntExtra("runnableHash", 0))).run();
		idle();
		assertEquals(2, rows().size());
	}

	@Test
	public void withTheServerStoppedReloadShowsTheErrorDialogWhoseRetrySyncs() throws Exception {
		start(RemoteBookmarksActivity.class);
		// With the server down, the reload fails and shows the error dialog.
		StoreServer.stop();
		shadowOf(activity).clickMenuItem(2);
		idle();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network error", shadowOf(dialog).getTitle());
		assertEquals("Cannot connect to 127.0.0.1", shadowOf(dialog).getMessage());

		// The cache is emptied so that finding 2 bookmarks afterwards proves the retry fetched
		// them anew from the restarted server.
		NetworkManager.getInstance().removeAllBookmarks();
		signIn();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, NetworkManager.getInstance().loadAllBookmarks().size());
	}

	@Test
	public void theLibraryScreenGroupsByPublicationOpensAndRemoves() throws Exception {
		final Book book = download();
		mark(book, "first");
		final LibraryBook second = mark(book, "second");
		sorting.setValue(1);
		start(NetworkBookmarksActivity.class);
		assertEquals(Arrays.asList("Community Bulletin"), rows());
		click(0);
		assertEquals(2, rows().size());

		// Context item 1 removes the first bookmark from the list and from the library store.
		contextItem(1, 0);
		assertEquals(1, rows().size());
		assertEquals(1, BookmarkStore.getInstance().getBookmarks().size());
		click(0);
		final Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(book.path, reader.getData().getPath());

		// Once the book's file is gone, opening the bookmark shows a toast instead of starting the
		// reader.
		new File(book.path).delete();
		click(0);
		assertEquals("Cannot open the book", ShadowToast.getTextOfLatestToast());
	}
}
