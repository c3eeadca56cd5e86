/*
 * Runs BookDownloaderService end to end against the stub store. Each test registers a fresh
 * account and builds the intent the app sends for one issue. It starts the service under
 * Robolectric, then idles the main looper until the test, registered with the session manager as
 * the issue's download listener, records a finish event. Every callback is appended as a string to
 * one list, such as "start", "downloaded/total" or "finish <code>", and the assertions read that
 * list in order.
 */
package org.geometerplus.android.fbreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BookLibrary;
import org.geometerplus.fbreader.library.ParkIssueInfo;
import org.geometerplus.fbreader.network.BookStorage;
import org.geometerplus.fbreader.network.NetworkBook;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.fbreader.network.sources.periodicals.PeriodicalReleaseItem;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

import stubs.server.Balances;
import stubs.server.StoreServer;

/**
 * BookDownloaderService started with the intent NetworkTreeActions sends, against the stub store
 * (its content host behind the JVM proxy); events come back through BookDownloaderCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDownloaderServiceTest implements DownloadListener {
	/**
	 * Each extra key in the intent is this prefix followed by a name such as BookFormat.
	 */
	private static final String EXTRA = "org.geometerplus.android.fbreader.network.";
	private ParkLink link;
	/**
	 * The callbacks in the order they arrived; finish() polls the last entry and the tests read
	 * the ones before it.
	 */
	private final List<String> events = new ArrayList<String>();

	public void onStart(String url) { events.add("start"); }
	/**
	 * Stored as "downloaded/total", so the entry just before a completed download's finish has two
	 * equal halves.
	 */
	public void onProgress(String url, int downloaded, int total) { events.add(downloaded + "/" + total); }
	/**
	 * A download that succeeds reports no error code, so it is stored as "finish null".
	 */
	public void onFinish(String url, String errorMessage, String errorCode) { events.add("finish " + errorCode); }

	@AfterClass
	public static void stopServer() {
		StoreServer.stop();
		// StubStore.start routes the JVM's HTTP through the stub's proxy; clearing these stops
		// code that runs later in the same JVM from using it.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void setUp() throws Exception {
		// Starts the store for every test; the link it returns is what the helpers read accounts,
		// items and file paths from.
		link = StubStore.start();
		AuthSessionManager.getInstance().initialize(null);
	}

	@After
	public void removeListener() {
		// as the app's listeners do once their download has finished, so the issue is not busy later
		AuthSessionManager.getInstance().removeListener(this);
	}

	private PeriodicalReleaseItem signedInIssue(String login, String guid, int sourceId) throws Exception {
		// Registration must succeed, so every test uses its own login; the item then wraps a
		// NetworkBook with the given GUID and source id.
		assertTrue(link.getTree().registerUser(login, "secret"));
		return new PeriodicalReleaseItem(link, "Issue " + guid, false, false, false,
			new NetworkBook(guid, sourceId, "2", "2024-01-14", null, null));
	}

	// As NetworkTreeActions.startDownloadWithDialog does it.
	private ServiceController<BookDownloaderService> download(PeriodicalReleaseItem item, boolean isDemo) {
		// 3 selects the demo link and 1 the full issue, the same numbers the tests later pass to
		// getLink and getFilePath.
		final int referenceType = isDemo ? 3 : 1;
		final BookStorage storage = item.getLink(referenceType);
		// A demo gets -1 and a full issue gets the user's id; the bought-issue test checks this by
		// looking the book up under both values.
		final int xorBase = isDemo ? -1 : link.getTree().getUserIdValue();
		// Registers this test as the issue's listener before the service starts, so no event is
		// missed; removeListener undoes it after each test.
		AuthSessionManager.getInstance().submit(item.id, this);
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storage.url),
				RuntimeEnvironment.getApplication(), BookDownloaderService.class)
			.putExtra(EXTRA + "BookFormat", storage.format)
			.putExtra(EXTRA + "ReferenceType", referenceType)
			.putExtra(EXTRA + "CleanURL", storage.getCleanUrl())
			.putExtra(EXTRA + "Title", item.title)
			.putExtra(EXTRA + "SSLCertificate", link.getTree().name)
			.putExtra(EXTRA + "TargetCategoryKey", isDemo ? "demo" : "issue")
			.putExtra(EXTRA + "ShowNotifications", false)
			.putExtra(EXTRA + "XorBase", xorBase)
			.putExtra(EXTRA + "ParkIssueInfoKey", new ParkIssueInfo(item.id, item.title, item.issueNumber, item.issueDate));
		// create() followed by startCommand(flags 0, startId 1) runs the service as started; the
		// controller is returned so a test can reach the live service.
		return Robolectric.buildService(BookDownloaderService.class, intent).create().startCommand(0, 1);
	}

	private String finish() throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s. Each round idles the main looper so callbacks
		// posted to it run, and the loop stops once the last event is a finish.
		for (int i = 0; i < 500 && (events.isEmpty() || !events.get(events.size() - 1).startsWith("finish")); ++i) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// On a timeout this returns whatever event came last, and it throws if no event arrived at
		// all.
		return events.get(events.size() - 1);
	}

	@Test
	public void demoDownloadsWithProgressAndIsABook() throws Exception {
		final PeriodicalReleaseItem item = signedInIssue("demo@example.org", "R101-0002", 101);
		download(item, true);
		assertEquals("finish null", finish());
		assertEquals("start", events.get(0));
		final String[] last = events.get(events.size() - 2).split("/");
		// The last progress before the finish must equal the total, e.g. "4096/4096", so the whole
		// file arrived.
		assertEquals(last[1], last[0]);
		final String path = item.getLink(3).getFilePath(3);
		// The demo file is registered as a book under -1, with no user binding, and no full-issue
		// local path is set.
		assertNotNull(Book.getByFile(ZLFile.createFileByPath(path), -1));
		assertNull(item.getLocalPath());
	}

	@Test
	public void boughtIssueIsStoredBoundToTheUser() throws Exception {
		final PeriodicalReleaseItem item = signedInIssue("buyer@example.org", "R101-0003", 101);
		Balances.setBalance("buyer@example.org", 500);
		link.getTree().getItemInfo(item);
		download(item, false);
		assertEquals("finish null", finish());
		final ZLFile file = ZLFile.createFileByPath(item.getLocalPath());
		// Looked up under -1 the file is unknown, but under the user's id it is found, so the
		// stored copy belongs to that account.
		assertNull(Book.getByFile(file, -1));
		assertNotNull(Book.getByFile(file, link.getTree().getUserIdValue()));
		// getBookId gives -1 when the library has no book for the issue id.
		assertTrue(BookLibrary.getInstance().getBookId(item.id) != -1);
	}

	@Test
	public void issueNotBoughtIsRefused() throws Exception {
		final PeriodicalReleaseItem item = signedInIssue("nobuy@example.org", "R101-0004", 101);
		download(item, false);
		// Without a purchase the service ends with this error code and leaves no local file.
		assertEquals("finish somethingWrongMessage", finish());
		assertNull(item.getLocalPath());
	}

	@Test
	public void binderTellsWhileTheUrlDownloads() throws Exception {
		final PeriodicalReleaseItem item = signedInIssue("free@example.org", "R104-0002", 104);
		item.removeLocalFiles(); // another test may have left this issue on the device
		// get() returns the service while its download is still under way.
		final BookDownloaderService service = download(item, false).get();
		final BookServiceConnection connection = new BookServiceConnection();
		// Hands the binder to the connection as the system would on a bind; the component name is
		// not used here, so null is passed.
		connection.onServiceConnected(null, service.onBind(new Intent()));
		final String url = item.getLink(1).url;
		// Checked before finish() idles the looper, while the URL still counts as downloading;
		// once finished it no longer does.
		assertTrue(connection.isBeingDownloaded(url));
		assertEquals("finish null", finish());
		assertFalse(connection.isBeingDownloaded(url));
	}
}
