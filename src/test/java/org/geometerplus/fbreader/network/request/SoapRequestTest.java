/*
 * Sends ParkRequestBuilder requests through SoapRequest to the stub store server and checks the
 * parsed JSON replies: catalogue queries, account actions through the link's
 * ParkReaderAuthenticationManager, bookmarks, session renewal and error codes. StubStore.start
 * before each test returns the ParkLink that every request goes through. Helpers build a request,
 * send it and read JsonObject values by key. The expected values are those the stub server holds,
 * such as prices, titles and GUIDs.
 */
package org.geometerplus.fbreader.network.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.geometerplus.android.fbreader.network.StubStore;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.json.JsonArray;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

import stubs.server.Balances;
import stubs.server.StoreServer;

/**
 * The app's requests to the stub store server through SoapRequest and the account manager of the
 * link the app finds by name.
 */
@RunWith(RobolectricTestRunner.class)
public class SoapRequestTest {
	private ParkLink link;

	private static class Issue extends NetworkBookItem {
		/**
		 * A bare NetworkBookItem that carries only a GUID, which is enough for the manager calls
		 * that take an item.
		 */
		Issue(String guid) { super(null, null, null, null, guid); }
	}

	@AfterClass
	public static void stopServer() {
		StoreServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		link = StubStore.start();
	}

	private ApiResponse send(ParkRequestBuilder request) throws ZLNetworkException {
		// The builder's string form is the request body, and loadPublication returns the parsed
		// reply as an ApiResponse.
		return new SoapRequest(link, request.toString()).loadPublication();
	}

	private static ApiResponse get(ApiResponse object, String key) {
		// Wraps the key in a JsonString; replies keyed by numbers are read with a JsonNumber key
		// instead, as the publication info check does.
		return ((JsonObject)object).get(new JsonString(key));
	}

	private static ParkRequestBuilder request(String method) {
		return new ParkRequestBuilder(method);
	}

	@Test
	public void catalogueRequestsGetParsedResponses() throws Exception {
		final ApiResponse info = send(request("ParkReaderGetPublicationInfo").add("SourceID", Arrays.asList("101", "104")));
		// Publication info is keyed by numeric source id, so the lookup uses JsonNumber(104), not
		// a string.
		final ApiResponse free = ((JsonObject)info).get(new JsonNumber(104));
		assertTrue(((JsonString)get(free, "SourceIsFree")).equals("1"));
		assertEquals("2024-02-01", ((JsonString)get(get(send(request("ParkReaderGetReleaseInfo").add("ReleaseGUID", Arrays.asList("R101-0002"))), "R101-0002"), "PublishDate")).getValue());
		assertEquals(99, ((JsonNumber)get(send(request("ParkReaderGetReleaseCost").add("ReleaseGUID", "R101-0002")), "R101-0002")).getValue());
		final ApiResponse category = send(request("ParkReaderGetCategoryPublications").add("CtgID", 2).add("Order", "Name").add("SelFrom", 1).add("SelNum", 8));
		// Category 2, ordered by name, from position 1, up to 8 entries, gives exactly the ids 101
		// and 107.
		assertEquals(Arrays.asList(new JsonNumber(101), new JsonNumber(107)), get(category, "Result"));
		final ApiResponse search = send(request("ParkReaderGetPublicationsBySearch").add("SearchDirection", "full").add("SearchString", "garden").add("SelFrom", 1).add("SelNum", 10));
		assertEquals(1, ((JsonNumber)get(search, "TotalFound")).intValue());
		final ApiResponse releases = send(request("ParkReaderGetPublicationReleases").add("SourceID", 101).add("SelFrom", 0).add("SelNum", 4));
		assertTrue(get(((JsonArray)get(releases, "Result")).get(0), "ReleseseGUID") instanceof JsonString);
		final ApiResponse articles = send(request("ParkReaderGetReleaseArticliesList").add("ReleaseGUID", "R101-0001"));
		final JsonString doc = (JsonString)((JsonArray)get(articles, "Result")).get(0);
		// The document id from the article list is sent back in a list, and the reply is keyed by
		// that same id.
		final ApiResponse article = send(request("ParkReaderGetArticleInfoLoader").add("DocID", Arrays.asList(doc.getValue())).add("Year", "2024"));
		assertEquals("Comets of the winter sky", ((JsonString)get(get(article, doc.getValue()), "ArticleTitle")).getValue());
	}

	@Test
	public void accountRequestsGetParsedResponses() throws Exception {
		final ParkReaderAuthenticationManager manager = link.getTree();
		// registerUser leaves the new account signed in: isAuthorised holds right away and its
		// session id is used below.
		assertTrue(manager.registerUser("account@example.org", "secret"));
		assertTrue(manager.isAuthorised(true));
		final Issue issue = new Issue("R102-0001");
		// canRemoveItem is true after addItem and false after removeItem, and while the item is
		// held, material group 0 lists it.
		assertTrue(manager.canAddBookmark(issue));
		manager.addItem(issue);
		assertTrue(manager.canRemoveItem(issue));
		final String sid = manager.getSessionId();
		assertEquals(Arrays.asList(new JsonString("R102-0001")), get(send(request("ParkReaderGetMaterialGroupReleases").add("MaterialGroupID", 0).add("SessionID", sid)), "Result"));
		manager.removeItem(issue);
		assertFalse(manager.canRemoveItem(issue));
		try {
			// A newly registered account has no money, so buying through getItemInfo throws with
			// the purchaseNotEnoughMoney code.
			manager.getItemInfo(issue);
			fail("bought without money");
		} catch (ZLNetworkException e) {
			assertEquals("purchaseNotEnoughMoney", e.getCode());
		}
		Balances.setBalance("account@example.org", 500);
		// Once the balance is raised, the purchase returns an Integer, and the server then reports
		// the release as purchased.
		assertTrue(manager.getItemInfo(issue) instanceof Integer);
		assertFalse(manager.isAllowed(issue));
		assertEquals(1, ((JsonNumber)get(send(request("ParkReaderGetUserReleaseInfo").add("SessionID", sid).add("ReleaseGUID", "R102-0001")), "Purchased")).intValue());
		final ApiResponse publications = send(request("ParkReaderGetUserPublicationsList").add("SelFrom", 1).add("SelNum", 8).add("SessionID", sid));
		assertEquals(new JsonNumber(102), get(((JsonArray)get(publications, "Result")).get(0), "SourceID"));
		final ApiResponse bought = send(request("ParkReaderGetUserReleases").add("SessionID", sid).add("SourceID", 102).add("SelFrom", 1).add("SelNum", 8));
		assertEquals(Arrays.asList(new JsonString("R102-0001")), get(bought, "Result"));
		// Publication info is loaded through the manager and its title matches the stub data for
		// source 102.
		assertEquals("Business Week Review", manager.loadPublicationInfo(102).title);
	}

	@Test
	public void bookmarksAreSavedListedReadAndDeleted() throws Exception {
		assertTrue(link.getTree().registerUser("marks@example.org", "secret"));
		final String sid = link.getTree().getSessionId();
		// With BookMarkID 0 the reply is a bare JsonNumber, the new bookmark's id, which the list,
		// info and delete requests then use.
		final ApiResponse id = send(request("ParkReaderSaveBookMark").add("SessionID", sid).add("BookMarkTitle", "Moon").add("SourceID", 101)
			.add("ReleaseGUID", "R101-0002").add("BookMarkCitation", "craters").add("BookMarkShift", 12).add("BookMarkID", 0));
		final int bookmark = ((JsonNumber)id).intValue();
		assertEquals(Arrays.asList(id), get(send(request("ParkReaderGetUserBookMarksList").add("SessionID", sid)), "Result"));
		// The info request takes a list of ids and replies with an object keyed by the same
		// JsonNumber.
		final ApiResponse info = send(request("ParkReaderGetBookMarkInfo").add("SessionID", sid).add("BookMarkID", Arrays.asList(bookmark)));
		assertEquals("craters", ((JsonString)get(((JsonObject)info).get(id), "BookMarkCitation")).getValue());
		assertEquals(new JsonNumber(1), send(request("ParkReaderDeleteBookMark").add("SessionID", sid).add("BookMarkID", bookmark)));
	}

	@Test
	public void wrongSessionLogsInAgainAndResendsOnce() throws Exception {
		final ParkReaderAuthenticationManager manager = link.getTree();
		assertTrue(manager.registerUser("again@example.org", "secret"));
		// Swaps in an invalid session while keeping the user id; the next request must still
		// succeed with the user's login, and the manager must end up with a new, valid session.
		manager.setSession("again", "0BADSESSION", manager.getUserId());
		final ApiResponse info = send(request("ParkReaderGetUserInfo").add("SessionID", manager.getSessionId()));
		assertEquals("again@example.org", ((JsonString)get(info, "UserLogin")).getValue());
		assertNotEquals("0BADSESSION", manager.getSessionId());
		assertTrue(manager.isAuthorised(true));
	}

	@Test
	public void errorCode3EndsInInternalServerError() throws Exception {
		try {
			// An unknown release GUID makes the stub reply with error code 3, which must surface
			// as internalServerError.
			send(request("ParkReaderGetReleaseArticliesList").add("ReleaseGUID", "NO-SUCH-RELEASE"));
			fail("no error");
		} catch (ZLNetworkException e) {
			assertEquals("internalServerError", e.getCode());
		}
	}
}
