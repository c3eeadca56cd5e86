/*
 * Builds a catalog of the signed-in user's holded periodical issues. The issues are kept in a
 * local database through NetworkManager and synced with the server by SOAP requests. load and
 * loadFiltered both go through loadIssues, which authenticates, may run syncHoldedIssues, and then
 * lists the stored issues, sorted and wrapped as PeriodicalReleaseItem entries. syncHoldedIssues
 * compares the server's holded issue ids with the stored ones and hands new or unpriced ids to
 * loadIssueBatches. That method fetches issues in blocks of 32 and calls loadPublications for
 * unknown publications, so an issue is stored only once its publication is stored.
 */
package org.geometerplus.fbreader.network.parkreader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.geometerplus.android.fbreader.network.AuthSessionManager;
import org.geometerplus.fbreader.network.CurrencyUtils;
import org.geometerplus.fbreader.network.NetworkBook;
import org.geometerplus.fbreader.network.NetworkCatalogItem;
import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.fbreader.network.NetworkManager;
import org.geometerplus.fbreader.network.NetworkPublication;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.json.IntResultResponse;
import org.geometerplus.fbreader.network.json.JsonArray;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.fbreader.network.sources.periodicals.PeriodicalReleaseItem;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.util.StringUtil;

public class ParkReaderNetworkLink extends NetworkCatalogItem {
	public ParkReaderNetworkLink(NetworkContext nc) {
		super(
			nc,
			ZLResource.resource("networkLibrary").getResource("holdedTitle").getValue(),
			ZLResource.resource("networkLibrary").getResource("holdedSummary").getValue(),
			null,
			Collections.emptyMap(),
			259
		);

		// Slot 1 of urls holds the main URL, and getUrl appends its fragment to it, so this must
		// run before getUrl is used.
		urls.put(1, link.getUrl("main"));
	}

	@Override
	public String getUrl() {
		return urls.get(1) + "#getDelayIssues";
	}

	public void loadFiltered(String pattern, NetworkItemCollector collector) throws ZLNetworkException {
		// A null pattern loads nothing here; the unfiltered listing, and the sync that goes with
		// it, only run through load.
		if (pattern != null) {
			loadIssues(pattern, collector);
		}
	}

	@Override
	public void load(NetworkItemCollector collector) throws ZLNetworkException {
		loadIssues(null, collector);
	}

	private void loadIssues(String pattern, NetworkItemCollector collector) throws ZLNetworkException {
		// Only the unfiltered load sets this status; filtered loads leave the collector's status
		// as it was.
		if (pattern == null) {
			collector.setStatus(-2);
		}

		final ParkReaderAuthenticationManager authManager =
				(ParkReaderAuthenticationManager) link.getAuthenticationManager();

		// on a network error the issues stored in the database are shown without syncing
		boolean cacheOnly = false;
		// Starts as true so that a ZLNetworkException from ensureAuthenticated does not fail the
		// load; it only switches on cacheOnly. A plain false result still aborts below.
		boolean authenticated = true;
		try {
			authenticated = authManager.ensureAuthenticated(true, true);
		} catch (ZLNetworkException e) {
			cacheOnly = true;
		}
		if (!authenticated) {
			throw new ZLNetworkException("authenticationFailed");
		}
		final String sessionUid = authManager.getSessionId();
		final int userId = authManager.getUserId();
		// Even in cache-only mode a non-empty session id and a non-negative user id are required,
		// because the user id selects the stored rows read below.
		if (sessionUid.length() == 0 || userId < 0) {
			throw new ZLNetworkException("authenticationFailed");
		}

		// Short-circuit order matters: syncHoldedIssues runs only for an unfiltered, online load.
		// The stored list is then shown unless the sync reports a cancel. For example, an
		// unfiltered load whose sync finishes returns false, so the freshly synced data is listed.
		// A filtered load skips the sync entirely.
		if (!collector.isCanceled() && (pattern != null || cacheOnly || !syncHoldedIssues(collector, userId, sessionUid))) {
			final ArrayList<NetworkPublication> arrayHolded = new ArrayList<NetworkPublication>();
			final HashMap<Integer,List<NetworkBook>> booksHolded = new HashMap<Integer,List<NetworkBook>>();
			final HashSet<String> holdedIds = new HashSet<String>();
			final NetworkManager networkManager = NetworkManager.getInstance();
			networkManager.loadHoldedPublications(userId, arrayHolded);
			networkManager.loadHoldedIssuesByPublication(userId, booksHolded);
			// Ids found here mark each listed issue as purchased when its item is built.
			networkManager.loadPurchasedIssueIds(userId, holdedIds);

			if (pattern != null) {
				// Lower-casing the pattern once, and each title below, makes the title match
				// case-insensitive.
				pattern = pattern.toLowerCase();
			}
			final int books_order = AuthSessionManager.getInstance().sortOrder.getValue();
			final List<SortedNetworkItem> books_holded = new ArrayList<SortedNetworkItem>();
			for (NetworkPublication publication : arrayHolded) {
				if (pattern == null || publication.title.toLowerCase().contains(pattern)) {
					// Each matching publication contributes all its stored issues, tagged with its
					// title and description for sorting and display.
					books_holded.addAll(SortedNetworkItem.wrapItems(booksHolded.get(publication.id), publication.title, publication.description));
				}
			}
			// The sort order comes from the user's setting in AuthSessionManager, read once per
			// load.
			Collections.sort(books_holded, new BookmarkComparator(books_order));
			for (SortedNetworkItem book : books_holded) {
				collector.addItem(link, new PeriodicalReleaseItem(link, book.title, book.selected, holdedIds.contains(book.id), true, book));
			}
			// Items are committed once, after every sorted issue has been added.
			collector.commitItems(link);

		}
	}

	/**
	 * Returns true only when the user cancels after the server list has arrived. It also returns
	 * false when the response has no Result array; in that case nothing is synced and the stored
	 * list is shown.
	 */
	private boolean syncHoldedIssues(NetworkItemCollector collector, int userId, String sessionId) throws ZLNetworkException {
		final NetworkManager networkManager = NetworkManager.getInstance();
		// Taken before any request is sent, and stored as the sync time only when the sync ends
		// without a cancel.
		final Date datePrevSyncHolded = new Date();
		final HashSet<Integer> oldHoldedIds = new HashSet<Integer>();
		final HashSet<String> loaded_ids = new HashSet<String>();
		// oldHoldedIds starts as every stored publication id and loaded_ids as every stored issue
		// id; both grow as loadIssueBatches stores more.
		networkManager.loadAllPublicationIds(oldHoldedIds);
		networkManager.loadAllIssueIds(loaded_ids);

		final SoapRequest request_gmgr = new SoapRequest(link,
				new ParkRequestBuilder("ParkReaderGetMaterialGroupReleases")
				.add("MaterialGroupID", 0)
				.add("SessionID", sessionId)
				.toString());
		final ApiResponse response_gmgr = request_gmgr.loadPublication();
		if (response_gmgr instanceof JsonObject) {
			final JsonString keyResult = new JsonString("Result");
			final ApiResponse valueResult = (ApiResponse) ((JsonObject) response_gmgr).get(keyResult);
			if (valueResult instanceof JsonArray) {
				final JsonArray arrayResult = ((JsonArray) valueResult);


				System.err.println("FBREADER: holded issues: " + arrayResult.size());


				// POINT 1
				// prepare
				final ArrayList<String> books_load = new ArrayList<String>();
				final ArrayList<String> books_save = new ArrayList<String>();

				// POINT 1
				// separate received items on category: to be loaded into DB / to save (and just save) in DB
				final ArrayList<String> books_local = new ArrayList<String>();
				// books_local starts as this user's stored holded ids. Each server id that needs
				// no reload is removed from it, so whatever is left is deleted in POINT 2.
				networkManager.loadHoldedIssueIds(userId, books_local);

				System.err.println("FBREADER: holded issues in DB: " + books_local.size());

				for (ApiResponse item : (Iterable<ApiResponse>) arrayResult) {
					if (item instanceof JsonString) {
						final String id = ((JsonString) item).getValue();
						// Ids already stored locally with their price are not fetched again; only
						// their holded mark is added if missing.
						if (!loaded_ids.contains(id) || networkManager.getIssuePrice(id) == null) {
							// it's new item. we need to load this.
							books_load.add(id);
						} else {
							// we already have this item in DB.
							if (!books_local.remove(id)) {
								// this item doesn't exist in DB, we need to save this item in DB
								books_save.add(id);
							}
						}
					}
				}

				// POINT 1.1
				// load data from server
				// returned value indicates that user canceled the syncing
				boolean    canceled = collector.isCanceled();
				if (!canceled) {
					// loadIssueBatches adds every issue it stores to both loaded_ids and
					// books_save, so those ids are marked holded below.
					canceled = loadIssueBatches(collector, sessionId, oldHoldedIds, books_load, loaded_ids, books_save);
				}

				// POINT 2
				// we have to:
				//    1) remove from DB all items that have been left in local list;
				//    2) and save other new ID into DB.
				networkManager.removeHoldedIssues(userId, books_local);
				// Removal runs before saving, so an id left in books_local only because it was
				// reloaded is deleted and then saved again. Both steps also run after a cancel,
				// keeping whatever blocks were already stored.
				networkManager.saveHoldedIssues(userId, books_save);

				// finish syncing of holded issues
				if (canceled) {
					return true;
				} else {
					networkManager.storeHoldedSyncTime(datePrevSyncHolded);
				}
			}
		}
		return false;
	}

	/**
	 * @param books_load
	 *         Core array. It contains all issue IDs that have to be loaded from server.
	 * @param loaded_ids
	 *         Array containing all loaded issue IDs. This array have to contains only successfully loaded IDs.
	 * @param books_save
	 *         Array of loaded IDs. Loaded IDs will be saved into DB after this syncing operation.
	 * @return Returns TRUE if user cancelled this operation. Otherwise returns FALSE.
	 */
	private boolean loadIssueBatches(NetworkItemCollector collector, String sessionId, Set<Integer> oldHoldedIds, ArrayList<String> books_load, Collection<String> loaded_ids, Collection<String> books_save) throws ZLNetworkException {
		// POINT 2
		// request IDs
		if (!books_load.isEmpty()) {

			// POINT 1
			// prepare
			final HashSet<String> books_holded_raw = new HashSet<String>();
			final ArrayList<NetworkBook> books_holded_loaded = new ArrayList<NetworkBook>();
			final ArrayList<NetworkBook> books_holded = new ArrayList<NetworkBook>();
			// Example: 70 ids are fetched as blocks [0,32), [32,64) and [64,70). The loop step is
			// clamped to the list size, so the last block is short and the loop ends.
			final int block_step = 32;
			boolean isCanceled = false;

			// POINT 2
			// loading info about issues and synchronize holded list
			for (int i = 0; i < books_load.size(); i = Math.min(i + block_step, books_load.size())) {
				// A cancel is checked before each block, so blocks already stored stay stored when
				// this returns true.
				if (isCanceled || collector.isCanceled()) {
					return true;
				}
				final int _from = i;
				final int _to = Math.min(i + block_step, books_load.size());
				final List<String> load_block = books_load.subList(_from, _to);

				System.err.println("FBREADER: loading issues - from " + _from + " to " + _to + " of " + books_load.size());

				final SoapRequest request_info = new SoapRequest(link,
						new ParkRequestBuilder("ParkReaderGetReleaseInfo")
						.add("ReleaseGUID", load_block)
						.toString());
				final ApiResponse response_info  = request_info.loadPublication();
				// The price request carries the session id, while the info request is sent without
				// it.
				final SoapRequest request_price = new SoapRequest(link,
						new ParkRequestBuilder("ParkReaderGetReleaseCost")
						.add("SessionID", sessionId)
						.add("ReleaseGUID", load_block)
						.toString());
				final ApiResponse response_price = request_price.loadPublication();
				if (response_info instanceof JsonObject && response_price instanceof JsonObject) {
					final JsonObject object_info  = ((JsonObject) response_info);
					final JsonObject object_price = ((JsonObject) response_price);
					final JsonString key_PublishDate = new JsonString("PublishDate");
					final JsonString key_ReleaseNum = new JsonString("ReleaseNum");
					final JsonString key_SourceID = new JsonString("SourceID");
					final JsonString key_Cover = new JsonString("Cover");
					final JsonString key_max_icon = new JsonString("max_icon");
					// Entries are driven by the info response; the price for the same key may be
					// absent, and then the issue is built with a null price.
					for (ApiResponse key_raw : (Set<ApiResponse>) object_info.keySet()) {
						final ApiResponse value_info  = (ApiResponse) object_info.get(key_raw);
						final ApiResponse value_price = (ApiResponse) object_price.get(key_raw);

						if (key_raw instanceof JsonString && value_info instanceof JsonObject) {

							final JsonObject obj_info = (JsonObject) value_info;
							final ApiResponse key_PublishDate_raw = (ApiResponse) obj_info.get(key_PublishDate);
							final ApiResponse key_ReleaseNum_raw = (ApiResponse) obj_info.get(key_ReleaseNum);
							final ApiResponse key_SourceID_raw = (ApiResponse) obj_info.get(key_SourceID);
							String coverUrl = "";
							// read ".Cover.max_icon" - this is the cover URL
							final ApiResponse coverObject = (ApiResponse) obj_info.get(key_Cover);
							if (coverObject instanceof JsonObject) {
								final ApiResponse max_icon = (ApiResponse) ((JsonObject) coverObject).get(key_max_icon);
								if (max_icon instanceof JsonString) {
									// The cover URL is the Cover.max_icon string rewritten by
									// StringUtil.replace; it stays empty when either level is
									// missing or has the wrong type.
									coverUrl = StringUtil.replace(
										((JsonString) max_icon).getValue(),
										"s",
										"1b"
									);
								}
							}
							String price = null;
							if (value_price instanceof IntResultResponse) {
								// A null price here means the check in syncHoldedIssues queues
								// this issue for loading again on the next sync.
								price = CurrencyUtils.format(String.valueOf(((IntResultResponse) value_price).getValue()), "RUB");
							}

							// save base info about issues of this journal.
							if (	key_PublishDate_raw instanceof JsonString &&
									key_ReleaseNum_raw   instanceof JsonString &&
									key_SourceID_raw     instanceof JsonNumber) {
								final NetworkBook book = new NetworkBook(
										((JsonString) key_raw).getValue(),            // GUID
										((JsonNumber) key_SourceID_raw).getValue(),   // SourceID
										((JsonString) key_ReleaseNum_raw).getValue(), // ReleaseNum
										((JsonString) key_PublishDate_raw).getValue(),// PublishDate
										coverUrl,
										price
								);
								// Issues of an already stored publication are ready to save now.
								// Others wait in books_holded_loaded until their publication has
								// been fetched.
								if (!oldHoldedIds.contains(book.sourceId)) {
									books_holded_raw.add(String.valueOf(book.sourceId));
									books_holded_loaded.add(book);
								} else {
									loaded_ids.add(book.id);
									books_save.add(book.id);
									books_holded.add(book);
								}
							}

						}
					}
				}
				// Counts block entries that did not yield a book because of a missing key, a wrong
				// field type or a failed request.
				final int error_count = load_block.size() - books_holded_loaded.size() - books_holded.size();
				if (error_count != 0) {
					System.err.println("Issues not loaded: " + error_count);
				}

				// load publications
				isCanceled = collector.isCanceled();
				if (!isCanceled && !books_holded_raw.isEmpty()) {
					// The set is copied and cleared first, so each block asks only for its own
					// unknown publications. loadPublications adds each one it stores into
					// oldHoldedIds.
					final ArrayList<String> pubLoad = new ArrayList<String>(books_holded_raw);
					books_holded_raw.clear();
					isCanceled = loadPublications(collector, sessionId, pubLoad, oldHoldedIds);
				}
				// separate holded issues from other
				if (!books_holded_loaded.isEmpty()) {
					for (NetworkBook book : books_holded_loaded) {
						// Issues whose publication still did not load are dropped. They are
						// neither stored nor added to loaded_ids, so a later sync requests them
						// again.
						if (oldHoldedIds.contains(book.sourceId)) {
							loaded_ids.add(book.id);
							books_save.add(book.id);
							books_holded.add(book);
						}
					}
					books_holded_loaded.clear();
				}
				// show information about issues those will be not saved into DB
				final int issue_farewell = load_block.size() - books_holded.size();
				if (issue_farewell != 0) {
					System.err.println("Issues will not be saved: " + issue_farewell);
				}
				// Storing each block at once keeps finished work when a later block is canceled or
				// throws.
				if (!books_holded.isEmpty()) {
					// save block of loaded items
					NetworkManager.getInstance().storeIssues(books_holded);
					// release block of issues
					books_holded.clear();
				}
			}

			return false;
		} else {
			// With nothing to load, the result only reports whether the collector was already
			// canceled.
			return collector.isCanceled();
		}
	}

	/**
	 * Fetches publication info in blocks of 32 for the given source ids and stores each block. It
	 * returns true only when a cancel is seen before a block. Each publication stored is added to
	 * oldHoldedIds, which is the same set the caller checks.
	 */
	private boolean loadPublications(NetworkItemCollector collector, String sessionId, ArrayList<String> forLoading, Collection<Integer> oldHoldedIds) throws ZLNetworkException {
		if (!forLoading.isEmpty()) {

			// POINT 1
			// prepare
			final ArrayList<NetworkPublication> publications = new ArrayList<NetworkPublication>();
			final int block_step = 32;

			// load publications
			for (int i = 0; i < forLoading.size(); i = Math.min(i + block_step, forLoading.size())) {
				if (collector.isCanceled()) {
					return true;
				}
				final int _from = i;
				final int _to = Math.min(i + block_step, forLoading.size());
				final List<String> pubGUIDs = forLoading.subList(_from, _to);

				System.err.println("FBREADER: loading publications - from " + _from + " to " + _to + " of " + forLoading.size());

				final SoapRequest request_info = new SoapRequest(link,
						new ParkRequestBuilder("ParkReaderGetPublicationInfo")
						.add("SourceID", pubGUIDs)
						.toString());
				final ApiResponse response_info = request_info.loadPublication();
				if (response_info instanceof JsonObject) {
					final JsonString key_SourceName = new JsonString("SourceName");
					final JsonString key_SourceTypeID = new JsonString("SourceTypeID");
					final JsonString key_SourceIsFree = new JsonString("SourceIsFree");
					final JsonObject object_info = (JsonObject) response_info;
					for (ApiResponse key_rawPublication : (Set<ApiResponse>) object_info.keySet()) {
						final ApiResponse value_info = (ApiResponse) object_info.get(key_rawPublication);
						// Keys of this response are numeric source ids, unlike the string GUID
						// keys of the issue response.
						if (key_rawPublication instanceof JsonNumber && value_info instanceof JsonObject) {
							final ApiResponse key_SourceName_raw   = (ApiResponse) ((JsonObject) value_info).get(key_SourceName);
							final ApiResponse key_SourceTypeID_raw = (ApiResponse) ((JsonObject) value_info).get(key_SourceTypeID);
							final ApiResponse key_SourceIsFree_raw = (ApiResponse) ((JsonObject) value_info).get(key_SourceIsFree);
							if (	key_SourceName_raw   instanceof JsonString &&
									key_SourceTypeID_raw instanceof JsonNumber &&
									key_SourceIsFree_raw instanceof JsonString) {
								final int typeId = ((JsonNumber) key_SourceTypeID_raw).getValue();
								final int id = ((JsonNumber) key_rawPublication).getValue();
								publications.add(new NetworkPublication(
										id, // id
										typeId, // type id
										((JsonString) key_SourceName_raw).getValue(), // name
										((JsonString) key_SourceIsFree_raw).equals("1") // open status
								));
								// Adding the id here is how loadIssueBatches learns that the
								// issues of this publication may now be saved.
								oldHoldedIds.add(id);
							}
						}
					}
				}
				// publications is cleared after each store, so this count covers only the current
				// block.
				final int error_count = pubGUIDs.size() - publications.size();
				if (error_count != 0) {
					System.err.println("Publications not loaded: " + error_count);
				}
				// save block of loaded items
				if (!publications.isEmpty()) {
					NetworkManager.getInstance().storePublications(publications);
					// release block of publications
					publications.clear();
				}
			}

			return false;
		} else {
			return collector.isCanceled();
		}
	}

	@Override
	public boolean supportsResumeLoading() {
		// Loading always starts over, because each load may sync and then rebuild the whole list
		// from the database.
		return false;
	}
}
