/*
 * Builds the catalog node for one periodical publication and fills it with its releases. load()
 * fetches one page of release ids from the server and checks them against issues already in the
 * local store and against the user's purchased and held issue ids. It asks the server for release
 * info, turns each release into a PeriodicalReleaseItem and stores releases that were not yet
 * known. The userId field records whose purchase state the children were built with, and
 * updateChildrenFlags uses it to redo their flags when the logged-in user changes.
 */
package org.geometerplus.fbreader.network.sources.periodicals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkUrlInfo;
import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.fbreader.network.NetworkBook;
import org.geometerplus.fbreader.network.NetworkCatalogItem;
import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkManager;
import org.geometerplus.fbreader.network.NetworkPublication;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.json.JsonArray;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.util.StringUtil;

public class PeriodicalPublicationItem extends NetworkCatalogItem {

	public final int publicationId;
	public final int limit;
	public final boolean loadAll;
	/**
	 * User id read during the last load or flag update, compared with the current login to tell
	 * whether the children's purchase flags are stale.
	 */
	private int userId;

	public PeriodicalPublicationItem(
		NetworkContext nc, int id, int limit, boolean loadAll, String title, String summary, NetworkUrlInfo urls
	) {
		super(nc, title, summary, urls, Collections.emptyMap());
		publicationId = id;
		this.limit = limit;
		this.loadAll = loadAll;
		// getUrl reads the entry stored under key 1, so it depends on this constructor having put
		// the "main" link there.
		this.urls.put(1, link.getUrl("main"));
	}

	@Override
	public String getUrl() {
		// For publicationId 7 this yields the main URL followed by
		// "#getIssues&publications_id=(7)".
		return urls.get(1) + "#getIssues&publications_id=(" + publicationId + ")";
	}

	/**
	 * Indexes the locally stored issues of this publication by book id; if two books share an id,
	 * the later one in the buffer wins.
	 */
	private void fillPublicationMap(Map<String,NetworkBook> result) {
		final ArrayList<NetworkBook> buffer = new ArrayList<NetworkBook>();
		NetworkManager.getInstance().loadIssues(publicationId, buffer);
		for (NetworkBook book : buffer) {
			result.put(book.id, book);
		}
	}

	/**
	 * Pages through releases using the inherited counters: SelFrom is loadedCount and SelNum is 4
	 * while totalCount is still 0, else 8. For example, a first reply with 4 entries and
	 * TotalFound 20 leaves loadedCount 4 and totalCount 20, so the next call asks for 8 from
	 * offset 4. Only entries with a string "ReleseseGUID" reach output, but loadedCount counts
	 * every entry. A reply of any other shape changes nothing.
	 */
	private void loadReleaseIds(String sessionId, List<JsonString> output) throws ZLNetworkException {
		ApiResponse result;
		result = new SoapRequest(link, new ParkRequestBuilder("ParkReaderGetPublicationReleases")
				.addParameter("SourceID", publicationId)
				.addParameter("SelFrom", loadedCount)
				.addParameter("SelNum", (totalCount == 0) ? 4 : 8)
				.toString()).loadPublication();
		if (result instanceof JsonObject) {
			final ApiResponse report;
			final ApiResponse count;
			final JsonString reportKey = new JsonString("Result");
			final JsonString repoKey = new JsonString("TotalFound");

			report = ((JsonObject) result).get(reportKey);
			count = ((JsonObject) result).get(repoKey);
			if (report instanceof JsonArray && count instanceof JsonNumber) {
				totalCount = ((JsonNumber) count).intValue();
				loadedCount += ((JsonArray) report).size();
				for (ApiResponse r : (JsonArray) report) {
					if (r instanceof JsonObject) {
						final JsonString key = new JsonString("ReleseseGUID");
						final ApiResponse id = ((JsonObject)r).get(key);
						if (id instanceof JsonString) {
							output.add((JsonString) id);
						}
					}
				}
			}
		}
	}

	@Override
	public void load(NetworkItemCollector collector) throws ZLNetworkException {
		final ParkReaderAuthenticationManager mgr =
			(ParkReaderAuthenticationManager)link.getAuthenticationManager();
		final String sessionId = mgr.getSessionId();
		// When this is false the purchased and held sets stay empty, so every release is shown as
		// neither purchased nor held.
		final boolean loginResult = mgr.isAuthorised(true);
		userId = mgr.getUserId();
		collector.setStatus(-2);
		final HashMap<String,NetworkBook> localBooks = new HashMap<String, NetworkBook>();
		fillPublicationMap(localBooks);
		final NetworkManager nm = NetworkManager.getInstance();
		final HashSet<String> purchasedCities = new HashSet<String>();
		final HashSet<String> boughtCities = new HashSet<String>();
		if (loginResult) {
			nm.loadPurchasedIssueIdsForPublication(userId, publicationId, purchasedCities);
			nm.loadHoldedIssueIdsForPublication(userId, publicationId, boughtCities);
		}

		ApiResponse result;
		LinkedList<JsonString> cityIds = new LinkedList<JsonString>();
		loadReleaseIds(sessionId, cityIds);
		// With no ids on this page nothing is requested, added or committed.
		if (!cityIds.isEmpty()) {
			LinkedList<String> undefined = new LinkedList<String>();
			for (JsonString city : cityIds) {
				final String id = city.stringValue();
				// A release needs no fresh info only if it is stored locally and is either
				// purchased or held.
				if (localBooks.containsKey(id) && (purchasedCities.contains(id) || boughtCities.contains(id))) {
					continue;
				}
				undefined.add(id);
			}
			// If every id was skipped, the whole page is requested anyway, so the info request
			// never carries an empty list.
			if (undefined.isEmpty()) {
				for (JsonString id : cityIds) {
					undefined.add(id.stringValue());
				}
			}

			result = new SoapRequest(link, new ParkRequestBuilder("ParkReaderGetReleaseInfo")
				.addParameter("ReleaseGUID", undefined)
				.toString()).loadPublication();
			if (result instanceof JsonObject) {
				JsonObject object = (JsonObject)result;
				final ArrayList<NetworkBook> newBooks = new ArrayList<NetworkBook>();
				// Walks every id of the page in server order, not just the requested ones. An id
				// missing from the reply falls back to the stored book, or is dropped if none is
				// stored.
				for (JsonString id : cityIds) {
					ApiResponse data = object.get(id);
					final JsonString PUBLISH_DATE = new JsonString("PublishDate");
					final JsonString RELEASE_NUM = new JsonString("ReleaseNum");
					final JsonString PURCHASED = new JsonString("Purchased");
					final JsonString COVER = new JsonString("Cover");
					final JsonString COVER_URL = new JsonString("max_icon");
					String coverURL = "";
					final ArrayList<String> extraCities = new ArrayList<String>();
					final String id2 = id.stringValue();
					final NetworkBook book = localBooks.get(id2);
					final boolean purchased = purchasedCities.contains(id2);
					final boolean bought    = boughtCities.contains(id2);
					if (data instanceof JsonObject) {
						ApiResponse pubDate;
						ApiResponse relNum;
						ApiResponse cover;

						JsonObject info = (JsonObject)data;
						pubDate = info.get(PUBLISH_DATE);
						relNum = info.get(RELEASE_NUM);
						cover = info.get(COVER);
						if (cover instanceof JsonObject) {
							ApiResponse url = ((JsonObject) cover).get(COVER_URL);
							if (url instanceof JsonString) {
								coverURL = StringUtil.replace(((JsonString) url).stringValue(), "s", "1b");
							}
						}

						// A new release needs both PublishDate and ReleaseNum as strings, or it is
						// left out. A stored book is reused as is, and server info for it is
						// ignored apart from the cover.
						if (book == null) {
							if (pubDate instanceof JsonString && relNum instanceof JsonString) {
								NetworkBook value = new NetworkBook(id2, publicationId, ((JsonString) relNum).stringValue(), ((JsonString) pubDate).stringValue(),
										coverURL, null);
								newBooks.add(value);
								collector.addItem(link, new PeriodicalReleaseItem(link, title, loadAll, purchased, bought, value));
							}
						} else {
							collector.addItem(link, new PeriodicalReleaseItem(link, title, loadAll, purchased, bought, book));
						}
					} else if (book != null) {
						collector.addItem(link, new PeriodicalReleaseItem(link, title, loadAll, purchased, bought, book));
					}
				}
				// New releases are cached (after their publication), so that their price, articles and
				// purchase can be stored.
				if (!newBooks.isEmpty()) {
					nm.storePublications(Collections.singletonList(new NetworkPublication(publicationId, limit, title, loadAll)));
					nm.storeIssues(newBooks);
				}
				// Commit happens only when the info reply is a JsonObject.
				collector.commitItems(link);
			}
		}
	}

	@Override
	public void updateChildrenFlags(List<? extends NetworkItem> children) {
		// Returning early leaves userId unchanged, so a later call that has children still sees
		// the user change.
		if (children.isEmpty()) {
			return;
		}
		final int currentId = ((ParkReaderAuthenticationManager)link.getAuthenticationManager()).getUserId();
		if (this.userId != currentId) {
			final HashSet<String> purchasedCities = new HashSet<String>();
			final HashSet<String> boughtCities = new HashSet<String>();
			// For id -1 both sets stay empty, so every child ends up neither purchased nor
			// bookmarked.
			if (currentId != -1) {
				final NetworkManager nm = NetworkManager.getInstance();
				nm.loadPurchasedIssueIdsForPublication(currentId, publicationId, purchasedCities);
				nm.loadHoldedIssueIdsForPublication(currentId, publicationId, boughtCities);
			}
			userId = currentId;
			for (NetworkItem item : children) {
				if (item instanceof PeriodicalReleaseItem) {
					final PeriodicalReleaseItem releaseItem = (PeriodicalReleaseItem) item;
					releaseItem.purchased = purchasedCities.contains(releaseItem.id);
					// bookmarked comes from the held-issue set, the same set that load passes as
					// the bought flag.
					releaseItem.bookmarked = boughtCities.contains(releaseItem.id);
				}
			}
		}
	}
}
