/*
 * Tests the catalogue, held and my-issues tabs by starting NetworkCatalogRootActivity with the
 * extras the launcher gives it. The stub server, the link and the session manager's state stay the
 * same for the whole class, and the tests run in name order. Later tests rely on what earlier ones
 * left: g deletes the issue bought in f, ea uses the hold made in e, and ga uses f's account.
 * waitFor idles the main looper and runs the ItemsLoadingService and BookDownloaderService intents
 * the app starts, and settle uses it to wait until the session manager is idle. The other helpers
 * read rows through the adapter, the opened issue's pane, its buttons and the latest dialog.
 */
package org.geometerplus.android.fbreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import org.geometerplus.fbreader.network.AuthInfo;
import org.geometerplus.fbreader.network.BookStorage;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;
import org.geometerplus.parkreader.R;

import stubs.server.Balances;
import stubs.server.StoreServer;

/**
 * The catalogue, held and mine tabs started as the launcher starts them, against the stub store
 * server. Robolectric starts no services: waitFor() does the host's part for ItemsLoadingService.
 * The session manager keeps its trees and the server its data for the class, so the tests go
 * in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkCatalogActivityTest {
	/**
	 * Each extra key in the intent is this prefix followed by a name such as CatalogKey.
	 */
	private static final String P = "org.geometerplus.android.fbreader.network.";
	/**
	 * Static so the server and link survive between tests; setUp fills it once and stopServer
	 * clears it.
	 */
	private static ParkLink link;
	/**
	 * The account most recently signed up, used to give it a balance.
	 */
	private static String user;
	private NetworkCatalogActivity activity;
	/**
	 * Every activity a test opens, so close() can end them all afterwards.
	 */
	private final List<ActivityController<NetworkCatalogRootActivity>> opened = new ArrayList<ActivityController<NetworkCatalogRootActivity>>();

	@AfterClass
	public static void stopServer() {
		StoreServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		link = null;
	}

	@Before
	public void setUp() throws Exception {
		// Only the first test starts the store; test h stops it and starts it again itself.
		if (link == null) {
			link = StubStore.start();
		}
		AnalyticsTracker.setContext(RuntimeEnvironment.getApplication()); // as the launcher does
	}

	@After
	public void close() {
		for (ActivityController<NetworkCatalogRootActivity> controller : opened) {
			// Ends each activity in lifecycle order.
			controller.pause().stop().destroy();
		}
	}

	private static void signUp() throws Exception {
		// nanoTime makes every login unique, so registration always gets a new, empty account.
		// Logging out first makes that account the signed-in one.
		user = "tab" + System.nanoTime() + "@example.org";
		link.getTree().logout();
		assertTrue(link.getTree().registerUser(user, "secret"));
	}

	private NetworkCatalogActivity open(String key) throws Exception {
		// Level 0 with the same key as catalogue and group opens a tab root, as the launcher does.
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkCatalogRootActivity.class)
			.putExtra(P + "MakeInitialization", true).putExtra(P + "CatalogLevel", 0)
			.putExtra(P + "CatalogKey", key).putExtra(P + "CatalogGroupKey", key);
		final ActivityController<NetworkCatalogRootActivity> controller = Robolectric.buildActivity(NetworkCatalogRootActivity.class, intent).setup();
		opened.add(controller);
		activity = controller.get();
		// The new activity becomes the one every helper reads, once its first load has ended.
		settle();
		return activity;
	}

	private static void settle() throws Exception {
		// Waits for both conditions, since a session manager not yet initialised also has nothing
		// waiting.
		waitFor(() -> AuthSessionManager.getInstance().isInitialized() && !AuthSessionManager.getInstance().isWaiting());
	}

	/** Idles the main looper and runs the loads the app starts, until condition holds. */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// Up to 1000 rounds with a 10 ms sleep each, so about 10 s plus the work itself; the final
		// assert fails if the condition still does not hold.
		for (int i = 0; i < 1000; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			// Drains every service start recorded so far; intents for any other service are
			// dropped, and each service runs with startId set to the round number.
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
				if (s.getComponent().getClassName().endsWith("ItemsLoadingService")) {
					Robolectric.buildService(ItemsLoadingService.class, s).create().startCommand(0, i);
				} else if (s.getComponent().getClassName().endsWith("BookDownloaderService")) {
					Robolectric.buildService(BookDownloaderService.class, s).create().startCommand(0, i);
				}
			}
			// A second idle lets the callbacks the services posted run before the condition is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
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

	/** The texts of the list's rows, as the adapter draws them. */
	private List<String> rows() {
		final ListView list = activity.getListView();
		final ListAdapter adapter = list.getAdapter();
		final List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); ++i) {
			// Builds each row with no view to reuse, so rows off screen are included, unlike the
			// list's children.
			texts(adapter.getView(i, null, list), out);
		}
		return out;
	}

	/** Which of these titles the rows show, in row order. */
	private List<String> listed(List<String> titles) {
		// Keeps row order and any repeats, dropping texts not in titles.
		return rows().stream().filter(titles::contains).collect(Collectors.toList());
	}

	/** The texts of the opened issue's pane. */
	private List<String> pane() {
		return texts(activity.findViewById(R.id.empty_leaf), new ArrayList<String>());
	}

	private void click(int position) throws Exception {
		// The position is passed as the row id too, with no row view.
		activity.getListView().performItemClick(null, position, position);
		settle();
	}

	private void back() throws Exception {
		// Sent straight to the activity's onKeyDown, not through its window.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Clicks the pane's button with this text. */
	private void button(String text) throws Exception {
		// The pane has four button slots; the first visible one whose text matches exactly is
		// clicked.
		for (int id : new int[] { R.id.network_book_button0, R.id.network_book_button1, R.id.network_book_button2, R.id.network_book_button3 }) {
			final TextView button = (TextView)activity.findViewById(id);
			if (button.getVisibility() == View.VISIBLE && text.equals(button.getText().toString())) {
				button.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError(text + " not in " + pane());
	}

	/** Buys the opened issue; the account has the money. */
	private void buy(String price) throws Exception {
		button("Buy for " + price + " RUB");
		// Confirms the purchase dialog, then waits until the pane offers Download, which it shows
		// once the issue is bought.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> pane().contains("Download"));
	}

	private static String dialogText() {
		final ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// E.g. "Catalogue: Nothing found.".
		return dialog.getTitle() + ": " + dialog.getMessage();
	}

	/** Opens the catalogue's first publication of Popular, which opens its newest issue. */
	private AuthInfo openNewestIssue() throws Exception {
		open(link.getCatalogueUrl());
		// The first click opens Popular and the second opens its first publication, which goes
		// straight to that publication's newest issue.
		click(0);
		click(0);
		return ((AuthenticatedCatalog)activity.currentTree).item;
	}

	private void chooseStyle(int position) throws Exception {
		// 65537 is the menu item that opens the style dialog. The tests use positions 0 for list,
		// 1 for grid and 2 for one cover a row.
		shadowOf(activity).clickMenuItem(65537);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(position);
		settle();
	}

	@Test
	public void a_catalogueListsCategoriesPublicationsAndIssuesBackGoesUp() throws Exception {
		open(link.getCatalogueUrl());
		assertEquals(List.of("Popular", "Science", "News", "Hobbies and Travel"), rows());
		click(0);
		// Each publication row gives two texts, its title and its last issue.
		assertEquals(List.of("Astronomy Monthly", "Last issue: No. 6, 2024-06-01"), rows().subList(0, 2));
		click(0);
		// the newest issue is opened, with its contents and the archive of the others
		assertTrue(pane().toString(), pane().containsAll(List.of("Astronomy Monthly 6/2024-06-01", "Buy for 99 RUB", "Contents", "Archive issues")));
		// Opens the archive, listing the issues newest first.
		activity.findViewById(R.id.network_book_archive_container).performClick();
		settle();
		assertEquals(List.of("Astronomy Monthly", "No. 6, 2024-06-01, 99 RUB", "Astronomy Monthly", "No. 5, 2024-05-01"), rows().subList(0, 4));
		// Three Backs step from the archive to the issue, then to the publication list and finally
		// to the categories.
		back();
		back();
		assertEquals("Astronomy Monthly", rows().get(0));
		back();
		assertEquals("Popular", rows().get(0));
	}

	@Test
	public void b_endOfListLoadsMoreAndStyleSwitchesListSingleGrid() throws Exception {
		open(link.getCatalogueUrl());
		click(0);
		final ListView list = activity.getListView();
		// The first page of Popular holds 8 publications.
		assertEquals(8, list.getAdapter().getCount());
		// Reports the first row at 0, 8 rows visible and 8 in total, so the end is reached and the
		// next page loads.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, 8, 8);
		settle();
		// With two texts a row, the title of the ninth and last publication is second from the
		// end.
		assertEquals("Weekend Traveller", rows().get(rows().size() - 2));
		// a load that ends before the list has seen it start leaves the footer idle
		final LoadingStatus footer = ((ItemsAdapter)activity.getListAdapter()).getFooter();
		footer.setLoading(true);
		footer.setLoading(false);
		settle();
		assertFalse(footer.isLoading());
		chooseStyle(1); // grid: two covers a row
		// 9 publications at two a row make 5 rows, since the last row is only half full.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(2, ((ViewGroup)list.getAdapter().getView(0, null, list)).getChildCount());
		chooseStyle(2); // one cover a row
		// 9 publications at one a row make 9 rows.
		assertEquals(9, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.network_tree_item_icon) instanceof ParkCoverView);
		// Back to list style, since the later tests read list rows.
		chooseStyle(0);
		assertEquals("Astronomy Monthly", rows().get(0));
	}

	@Test
	@Config(qualifiers = "w800dp-h400dp")
	public void ba_aReusedGridRowShowsItsOwnCoversInOrder() throws Exception {
		open(link.getCatalogueUrl());
		click(0);
		final ListView list = activity.getListView();
		shadowOf(list).getOnScrollListener().onScroll(list, 0, 8, 8);
		settle();
		chooseStyle(1); // four covers a row: 4, 4 and Weekend Traveller with three fillers
		// 9 publications at four a row make 3 rows.
		assertEquals(3, list.getAdapter().getCount());
		final View last = list.getAdapter().getView(2, null, list);
		final List<String> first = texts(list.getAdapter().getView(0, null, list), new ArrayList<String>());
		// Row 0 drawn into the last row's view must show exactly row 0's texts, none of the
		// fillers or covers that view held.
		assertEquals(first, texts(list.getAdapter().getView(0, last, list), new ArrayList<String>()));
		chooseStyle(0);
	}

	@Test
	public void c_searchShowsMatchingPublicationsOrSaysNothingFound() throws Exception {
		open(link.getCatalogueUrl());
		activity.search("garden"); // as LauncherActivity hands the query on
		settle();
		assertEquals("Garden Notes", rows().get(0));
		assertEquals("Search: garden", activity.getTabTitle().toString());
		// A fresh activity for the second search, so the first result does not carry over.
		open(link.getCatalogueUrl());
		activity.search("no such title");
		settle();
		// A search with no match empties the list and reports it in a dialog titled with the tab.
		assertTrue(rows().isEmpty());
		assertEquals("Catalogue: Nothing found.", dialogText());
	}

	@Test
	public void d_mineTabIsEmptyForANewAccount() throws Exception {
		signUp();
		open(link.getMineUrl());
		assertTrue(rows().isEmpty());
		// A new account owns nothing, so the tab is empty and says so.
		assertEquals("My issues: You have no issues yet.", dialogText());
	}

	@Test
	public void e_heldListsIssuesHeldFromThePageOrARowMenuWithPricesAndBackDropsARemovedOne() throws Exception {
		signUp();
		openNewestIssue();
		button("Hold");
		// Holding turns the pane's button into Remove from held.
		waitFor(() -> pane().contains("Remove from held"));
		activity.findViewById(R.id.network_book_archive_container).performClick();
		settle();
		final ListView list = activity.getListView();
		list.showContextMenuForChild(list.getChildAt(2)); // a long press on No. 4, whose page was never opened
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hold", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		settle();
		// Asks the server itself for group 0, the held list of this session; both GUIDs are held,
		// the first one held listed first.
		final JsonObject held = (JsonObject)new SoapRequest(link, new ParkRequestBuilder("ParkReaderGetMaterialGroupReleases")
			.add("MaterialGroupID", 0).add("SessionID", link.getTree().getSessionId()).toString()).loadPublication();
		assertEquals("[R101-0006, R101-0004]", held.get(new JsonString("Result")).toString());
		open(link.getHeldUrl());
		assertEquals(List.of("Astronomy Monthly", "No. 6, 2024-06-01, 99 RUB", "Astronomy Monthly", "No. 4, 2024-04-01, 99 RUB"), rows());
		click(0);
		button("Remove from held");
		waitFor(() -> pane().contains("Hold"));
		back();
		// Going back reloads the held list without the removed issue.
		assertEquals(List.of("Astronomy Monthly", "No. 4, 2024-04-01, 99 RUB"), rows());
	}

	@Test
	public void ea_aHeldIssueCannotBeBoughtFromTheGridWhileItDownloads() throws Exception {
		open(link.getHeldUrl());
		activity.search("astronomy"); // as LauncherActivity hands the query on
		settle();
		// After e only No. 4 is still held, so the first cell is its issue.
		chooseStyle(1); // No. 4, held in e: Buy, Remove from held
		final ListView list = activity.getListView();
		final View buy = list.getAdapter().getView(0, null, list).findViewById(R.id.network_tree_item_cell_btn_green);
		// Before a download the cell's green Buy button is shown and enabled.
		assertTrue(buy.getVisibility() == View.VISIBLE && buy.isEnabled());
		final NetworkBookItem issue = (NetworkBookItem)((AuthenticatedCatalog)activity.currentTree.getChildren().get(0)).item;
		NetworkTreeActions.startDownload(activity, issue, true, null, false); // its demo, as a tap on its cover
		// The cell is drawn anew with no view to reuse, so it shows the current state, with Buy
		// disabled while the demo downloads.
		assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.network_tree_item_cell_btn_green).isEnabled());
		settle(); // the download ends
		chooseStyle(0);
	}

	@Test
	public void f_buyingWithoutMoneyFailsThenWithABalanceTheIssueIsBought() throws Exception {
		signUp();
		final AuthInfo issue = openNewestIssue();
		button("Buy for 99 RUB");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With no balance, buying fails with this dialog, and isAllowed stays true for an issue
		// not yet bought.
		waitFor(() -> dialogText().equals("Purchase failed: Not enough money on the account"));
		assertTrue(link.getTree().isAllowed(issue));

		// The publication's second issue, No. 5, taken here for use later.
		final AuthInfo older = ((AuthenticatedCatalog)activity.currentTree.parent.getChildren().get(1)).item;
		Balances.setBalance(user, 500);
		buy("99");
		assertFalse(link.getTree().isAllowed(issue));
		final JsonObject info = (JsonObject)new SoapRequest(link, new ParkRequestBuilder("ParkReaderGetUserInfo")
			.add("SessionID", link.getTree().getSessionId()).toString()).loadPublication();
		// The balance of 500 less the price of 99 leaves 401.
		assertEquals(401, ((JsonNumber)info.get(new JsonString("Balance"))).intValue());

		link.getTree().getItemInfo(older); // a second issue, bought elsewhere
		open(link.getMineUrl());
		// Both issues fall under one publication row, which counts them.
		assertEquals(List.of("Astronomy Monthly", "Issues: 2"), rows());
		click(0);
		assertEquals(List.of("Astronomy Monthly", "No. 6, 2024-06-01, 99 RUB", "Astronomy Monthly", "No. 5, 2024-05-01"), rows());
	}

	@Test
	public void g_deleteRemovesTheDownloadedIssue() throws Exception {
		final AuthInfo issue = openNewestIssue(); // bought in f
		// An empty file at the path a full download (type 1) uses.
		final File file = new File(BookStorage.makeFilePath(issue.getLink(1).getCleanUrl(), 1));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile()); // as if downloaded
		// Makes the pane look again, so it finds the file and offers Read.
		activity.onInitialized();
		assertTrue(pane().toString(), pane().contains("Read"));
		// Action 5 asks to delete the downloaded issue; its confirmation dialog is then accepted.
		new NetworkTreeActions().runAction(activity, activity.currentTree, 5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(file.exists());
		assertTrue(pane().toString(), pane().contains("Download"));
	}

	@Test
	public void ga_myIssuesGridShowsADialogDownloadsPercentAndReusedCellsOnlyTheirOwnButtons() throws Exception {
		// f's account, with two issues of Astronomy Monthly, buys City Gazette too
		open(link.getCatalogueUrl());
		click(0);
		// The third publication of Popular is City Gazette, whose newest issue costs 29.
		click(2);
		buy("29");
		open(link.getMineUrl());
		activity.search("city");
		settle();
		chooseStyle(1);
		final ListView list = activity.getListView();
		final View city = list.getAdapter().getView(0, null, list);
		final TextView downloadAndRead = (TextView)city.findViewById(R.id.network_tree_item_cell_btn_orange);
		assertEquals("Download and read", downloadAndRead.getText().toString());
		downloadAndRead.performClick();
		final String url = ((AuthenticatedCatalog)activity.currentTree.getChildren().get(0)).item.getLink(1).url;
		// a 40 MB issue, as the downloader reports it
		AuthSessionManager.getInstance().onDownloadStart(url);
		AuthSessionManager.getInstance().onDownloadProgress(url, 30000000, 40000000);
		// 30,000,000 of 40,000,000 bytes shows as 75% in the progress dialog.
		assertEquals("75%", ((TextView)ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progress_percent)).getText().toString());
		settle();

		back();
		activity.search("astronomy"); // the list hands City Gazette's row on to Astronomy Monthly
		settle();
		final List<String> astronomy = texts(list.getAdapter().getView(0, null, list), new ArrayList<String>());
		assertTrue(astronomy.toString(), astronomy.contains("Issues: 2"));
		// City Gazette's old view, handed to the Astronomy Monthly row, shows only that row's
		// texts, with no button left over.
		assertEquals(astronomy, texts(list.getAdapter().getView(0, city, list), new ArrayList<String>()));
		chooseStyle(0);
	}

	@Test
	public void h_serverStoppedGivesAnErrorDialogWithRetry() throws Exception {
		open(link.getCatalogueUrl());
		// With the store stopped, the search fails with a Network error dialog. Its positive
		// button retries once the store has been restarted.
		StoreServer.stop();
		activity.search("garden");
		settle();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network error", shadowOf(dialog).getTitle());
		StubStore.start();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Garden Notes", rows().get(0));
	}

	@Test
	public void i_coverTapDownloadsTheDemoAndOpensItInTheReader() throws Exception {
		signUp();
		final AuthInfo issue = openNewestIssue();
		activity.findViewById(R.id.network_book_cover).performClick(); // its action: download and read the demo
		final Intent[] reader = new Intent[1];
		// Polls the started activities, keeping the first one found in the array so the lambda can
		// write it.
		waitFor(() -> (reader[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals("org.geometerplus.android.fbreader.FBReader", reader[0].getComponent().getClassName());
		// The reader opens the demo file, the path for reference type 3.
		assertEquals(issue.getLink(3).getFilePath(3), reader[0].getData().getPath());
		assertTrue(reader[0].getBooleanExtra("org.geometerplus.zlibrary.ui.android.library.Demo", false));
	}

	@Test
	public void j_myIssuesListsEveryBoughtIssueOnEachLoadAndAfterASearch() throws Exception {
		signUp();
		Balances.setBalance(user, 500);
		final List<String> bought = List.of("Astronomy Monthly", "Business Week Review", "City Gazette");
		final String[] prices = { "99", "149", "29" };
		// Buys the newest issue of each of the first three Popular publications in turn, 99 + 149
		// + 29 = 277 of the 500. After each purchase My issues must list exactly those bought so
		// far, in order.
		for (int i = 0; i < prices.length; ++i) {
			open(link.getCatalogueUrl());
			click(0);
			click(i); // the publication's newest issue
			buy(prices[i]);
			open(link.getMineUrl());
			assertEquals(bought.subList(0, i + 1), listed(bought));
		}
		activity.search("city");
		settle();
		// Searching narrows the list to City Gazette, and Back brings all three back.
		assertEquals(bought.subList(2, 3), listed(bought));
		back();
		assertEquals(bought, listed(bought));
	}
}
