/*
 * Loads the store's three tab roots, catalogue, held and mine, through a list-backed collector and
 * checks what they lead to: categories, pages of publications, releases, articles and search
 * results from the stub server. Held and bought items added through the link's manager show up
 * both as tab entries and as flags on releases. After the server is stopped, the held and mine
 * tabs and a release's articles still load, from the network cache.
 */
package org.geometerplus.fbreader.network.sources.periodicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.geometerplus.android.fbreader.network.StubStore;
import org.geometerplus.fbreader.network.AuthInfo;
import org.geometerplus.fbreader.network.CurrencyUtils;
import org.geometerplus.fbreader.network.NetworkCatalogItem;
import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.fbreader.network.parkreader.SearchResultsTree;
import org.geometerplus.fbreader.network.parkreader.UserIssuesTree;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

import stubs.server.Balances;
import stubs.server.StoreServer;

/**
 * The three tabs' roots and what they lead to, loaded through a collector from the stub store
 * server and, with the server stopped, from the network cache.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreCatalogTest {
	private ParkLink link;

	/**
	 * Keeps every item in order in the list; it never cancels and ignores commits and status, so
	 * nothing it does cuts a load short.
	 */
	private static class Items extends ArrayList<NetworkItem> implements NetworkItemCollector {
		public void addItem(NetworkContext link, NetworkItem item) { add(item); }
		public void commitItems(NetworkContext link) {}
		public boolean isCanceled() { return false; }
		public void setStatus(int status) {}
	}

	private static Items load(NetworkItem item) throws ZLNetworkException {
		final Items items = new Items();
		// AuthInfo items load their children through loadChildren and catalogue items through
		// load; any other item fails the cast.
		if (item instanceof AuthInfo) {
			((AuthInfo)item).loadChildren(items);
		} else {
			((NetworkCatalogItem)item).load(items);
		}
		return items;
	}

	@AfterClass
	public static void stopServer() {
		StoreServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		link = StubStore.start();
	}

	private NetworkItem root(String key) {
		return link.createCatalogItem(key);
	}

	private Items astronomyMonthly() throws ZLNetworkException {
		// Catalogue root, then its second category, then that category's first publication, then
		// that publication's releases.
		return load(load(load(root(link.getCatalogueUrl())).get(1)).get(0));
	}

	@Test
	public void catalogueListsCategoriesThenPublicationsPageByPage() throws Exception {
		final Items categories = load(root(link.getCatalogueUrl()));
		assertEquals(4, categories.size());
		final NetworkCatalogItem popular = (NetworkCatalogItem)categories.get(0);
		assertEquals("Popular", popular.title);
		final Items page = load(popular);
		assertEquals(8, page.size());
		assertEquals("Astronomy Monthly", page.get(0).title);
		// After the first page of 8, more can be loaded; the second load starts with another title
		// and turns resume loading off, so the category has two pages.
		assertTrue(popular.supportsResumeLoading());
		assertEquals("Weekend Traveller", load(popular).get(0).title);
		assertFalse(popular.supportsResumeLoading());
	}

	@Test
	public void searchFindsPublicationsByName() throws Exception {
		assertEquals("Garden Notes", load(new SearchResultsTree(link, "garden")).get(0).title);
		// A search with no match gives an empty list, not an error.
		assertTrue(load(new SearchResultsTree(link, "no such title")).isEmpty());
	}

	@Test
	public void heldAndBoughtIssuesAreListedFlaggedAndReadFromTheCacheOffline() throws Exception {
		final ParkReaderAuthenticationManager manager = link.getTree();
		assertTrue(manager.registerUser("tabs@example.org", "secret"));
		final Items releases = astronomyMonthly();
		assertEquals(4, releases.size());
		// The first listed release is held, and the second and third are bought once the balance
		// has been raised.
		manager.addItem((AuthInfo)releases.get(0));
		Balances.setBalance("tabs@example.org", 500);
		manager.getItemInfo((AuthInfo)releases.get(1));
		manager.getItemInfo((AuthInfo)releases.get(2));

		final Items held = load(root(link.getHeldUrl()));
		// The held tab lists only the held release, so the first release in the list is R101-0006.
		assertEquals(1, held.size());
		assertEquals("R101-0006", ((AuthInfo)held.get(0)).id);
		final Items mine = load(root(link.getMineUrl()));
		assertEquals(1, mine.size());
		// The mine tab lists one publication, whose own list holds the two bought releases.
		assertEquals(2, load((UserIssuesTree)mine.get(0)).size());

		final Items flagged = astronomyMonthly();
		final PeriodicalReleaseItem newest = (PeriodicalReleaseItem)flagged.get(0);
		// Reloaded releases carry flags: the held one is bookmarked but not purchased, and the
		// next one is purchased.
		assertTrue(newest.bookmarked && !newest.purchased);
		assertTrue(((PeriodicalReleaseItem)flagged.get(1)).purchased);
		final Items articles = load(newest);
		assertEquals(2, articles.size());
		// The release's price reaches the item as the text "99 RUB".
		assertEquals("99 RUB", ((CurrencyUtils)newest.getLink(5)).price);

		// With the server stopped, the following loads can only come from the network cache;
		// StubStore.start in the next test's setup starts the server again.
		StoreServer.stop();
		final PeriodicalReleaseItem cached = (PeriodicalReleaseItem)load(root(link.getHeldUrl())).get(0);
		assertEquals("99 RUB", cached.publication.price);
		assertEquals(2, load(cached).size());
		assertEquals(1, load(root(link.getMineUrl())).size());
	}
}
