/*
 * Lists the releases of one publication that the signed-in user holds, in pages. Each load first
 * makes sure the user is authenticated. It then calls loadUserReleases, which asks the server for
 * up to eight of the user's release GUIDs, fetches info for any not yet stored locally and saves
 * it through NetworkManager. The page itself is always built from the locally stored purchased
 * issues, sorted and sliced between offset and nextIndex. The server reply only updates that store
 * and the paging counts. When the server cannot be reached, or its replies lack expected fields or
 * some release info, fallbackMode is set and the counts come from the local list instead.
 */
package org.geometerplus.fbreader.network.parkreader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.geometerplus.fbreader.network.NetworkBook;
import org.geometerplus.fbreader.network.NetworkCatalogItem;
import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.fbreader.network.NetworkManager;
import org.geometerplus.fbreader.network.NetworkUrlInfo;
import org.geometerplus.fbreader.network.NetworkPublication;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.json.JsonArray;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.fbreader.network.sources.periodicals.PeriodicalReleaseItem;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.util.StringUtil;

public class UserIssuesTree extends NetworkCatalogItem {
	
	/**
	 * offset is the 1-based start of the current page, copied from nextIndex at the start of each
	 * load.
	 */
	private int offset;
	private final NetworkPublication source;
	private final int maxCount;
	/**
	 * fallbackMode is true when the paging counts come from the local store rather than from the
	 * server.
	 */
	private boolean fallbackMode;
	
	public UserIssuesTree(NetworkContext networkContext, NetworkPublication source, String summary, NetworkUrlInfo urlInfo, int maxCount) {
		super(networkContext, source.title, summary, urlInfo, Collections.emptyMap(), 2);
		urls.put(1, link.getUrl("main"));
		this.source = source;
		this.maxCount = maxCount;
		fallbackMode = false;
	}
	
	@Override
	public String getUrl() {
		// The fragment carries the publication id after the main URL stored in the constructor.
		return urls.get(1) + "#getUserIssues&pub_id=" + source.id;
	}
	
	@Override
	public void load(NetworkItemCollector collector) throws ZLNetworkException {
		final ParkReaderAuthenticationManager auth = (ParkReaderAuthenticationManager)link.getAuthenticationManager();
		
		// While no total is known, the status is reset and the server is tried again.
		if (totalCount == 0) {
			collector.setStatus(-2);
			fallbackMode = false;
		}
		
		boolean ensureAuthOk = true;
		try {
			ensureAuthOk = auth.ensureAuthenticated(true, true);
		} catch (ZLNetworkException e) {
			// The server is unreachable: use the locally stored releases
			fallbackMode = true;
			// Forcing true here keeps a network failure from being reported as
			// authenticationFailed. isAuthorised must still hold below, even in fallback mode.
			ensureAuthOk = true;
		}
		if (!ensureAuthOk) {
			throw new ZLNetworkException("authenticationFailed");
		}
		if (!auth.isAuthorised()) {
			throw new ZLNetworkException("authenticationFailed");
		}
		
		if (collector.isCanceled()) {
			return;
		}
		
		int userId = auth.getUserId();
		// offset is captured before loadUserReleases advances nextIndex, so the slice from offset
		// to nextIndex covers exactly the page just requested.
		offset = nextIndex;
		
		if (!fallbackMode){
			try {
				// loadUserReleases returns true only on cancellation. A false return falls through
				// and builds the page from the freshly updated local store.
				if (loadUserReleases(collector, userId, auth.getSessionId())) {
					return;
				}
			} catch (ZLNetworkException e) {
				fallbackMode = true;
			}
		}
		
		ArrayList<NetworkBook> books = new ArrayList<NetworkBook>();
		Set<String> acquiredReleaseGUIDs = new HashSet<String>();
		
		NetworkManager mgr = NetworkManager.getInstance();
		mgr.loadPurchasedIssuesForPublication(userId, source.id, books);
		// Each release found in the hold list is marked as held in the items added below.
		mgr.loadHoldedIssueIds(userId, acquiredReleaseGUIDs);
		
		if (fallbackMode) {
			// The stored list defines the total. For example, with 5 stored books and offset 1,
			// nextIndex becomes 6, the slice is items 0..4, and the loop then adds 5 more to
			// nextIndex.
			totalCount = books.size();
			nextIndex = totalCount + 1;
		}
		
		List<SortedNetworkItem> sortedItems = SortedNetworkItem.wrapItems(books, source.title, source.description);
		Collections.sort(sortedItems, new BookmarkComparator(1));
		// Both indexes are 1-based. For example, offset 1 and nextIndex 9 take items 0..7, both
		// clamped to the list size.
		for (SortedNetworkItem book :  sortedItems.subList(Math.min(offset - 1, sortedItems.size()), Math.min(nextIndex - 1, sortedItems.size()))) {
			collector.addItem(link,
					new PeriodicalReleaseItem(link, source.title, source.description, true, acquiredReleaseGUIDs.contains(book.id),(NetworkBook) book));
			if (fallbackMode) {
				++nextIndex;
			}
		}
		collector.commitItems(link);
	}

	// Returns true when loading has been cancelled.
	private boolean loadUserReleases(NetworkItemCollector collector, int userId, String sessionId) throws ZLNetworkException {
		boolean result = false;
		NetworkManager mgr = NetworkManager.getInstance();
		Set<String> acquiredReleaseGUIDs = new HashSet<String>();
		// This set holds every locally stored issue GUID, not only this publication's, and decides
		// which releases still need info from the server.
		mgr.loadAllIssueIds(acquiredReleaseGUIDs);
		String req = new ParkRequestBuilder("ParkReaderGetUserReleases").add("SessionID", sessionId).
				add("SourceID", source.id).add("SelFrom", nextIndex).
				add("SelNum", 8).toString();
		SoapRequest sr= new SoapRequest(link, req);
		ApiResponse resp = sr.loadPublication();
		// A reply without the list falls back to the local store, as a network error does.
		fallbackMode = true;
		if (resp instanceof JsonObject) {
			JsonString result_key = new JsonString("Result");
			JsonString total_key = new JsonString("TotalFound");
			ApiResponse result_obj = ((JsonObject)resp).get(result_key);
			ApiResponse total_obj = ((JsonObject)resp).get(total_key);
			
			// Both fields must have the right types. Otherwise fallbackMode stays true and false
			// is returned.
			if (result_obj instanceof JsonArray && total_obj instanceof JsonNumber) {
				fallbackMode = false;
				JsonArray result_array = (JsonArray) result_obj;
				JsonNumber total = (JsonNumber) total_obj;
				totalCount = total.getValue();
				nextIndex += result_array.size();
				
				ArrayList<String> releaseIds = new ArrayList<String>();
				// These are the purchased GUIDs stored locally for this publication. Matching
				// GUIDs are removed one by one as the reply is walked.
				Set<String> loanedGUIDs = new LinkedHashSet<String>();
				mgr.loadPurchasedIssueIdsForPublication(userId, source.id, loanedGUIDs);
				ArrayList<String> guidsToRemove = new ArrayList<String>();
				// A GUID that is not stored yet goes to releaseIds to be fetched. One that is
				// stored but not in loanedGUIDs goes to guidsToRemove, which is later saved as
				// purchased. Elements that are not strings are skipped.
				for (ApiResponse resultItem : result_array) {
					if (resultItem instanceof JsonString) {
						String guid = ((JsonString) resultItem).getValue();
						if (!acquiredReleaseGUIDs.contains(guid)) {
							releaseIds.add(guid);
						} else if (!loanedGUIDs.remove(guid)) {
							guidsToRemove.add(guid);
						}
					}
				}
				// If loading is already cancelled, the info request is skipped, but the GUIDs
				// gathered so far are still saved below.
				boolean criticalError = collector.isCanceled();

				if (!criticalError) {
					criticalError = loadReleaseInfo(collector, sessionId, releaseIds,
							acquiredReleaseGUIDs, guidsToRemove);
				}

				// This runs before the cancellation check, so it happens whether or not loading
				// was cancelled.
				mgr.savePurchasedIssues(userId, guidsToRemove);

				if (criticalError) {
					return true;
				}

				result = false;
			}
		}
		return result;
		}
	
	
// Returns true when loading has been cancelled.
private boolean loadReleaseInfo(
		final NetworkItemCollector collector, 
		String sessionId,
		final ArrayList<String> releaseIds,
		final Collection<String> acquiredReleaseGUIDs,
		final Collection<String> guidsToRemove) throws ZLNetworkException {
	
	// Returns true when cancelled before or during the request. With no GUIDs it just reports the
	// cancellation state.
	boolean result = false;
	if (releaseIds.isEmpty()) {
		result = collector.isCanceled();
	} else {
		ArrayList<NetworkBook> books = new ArrayList<NetworkBook>();
		if (collector.isCanceled()) {
			return true;
		} 
		// All missing GUIDs are requested in one call.
		String infoReq = new ParkRequestBuilder("ParkReaderGetReleaseInfo").add("ReleaseGUID", releaseIds).toString();
		SoapRequest infoSreq = new SoapRequest(link, infoReq);
		ApiResponse infoResp = infoSreq.loadPublication();
		if (infoResp instanceof JsonObject) {
			JsonObject infoObj = (JsonObject)infoResp;
			JsonString pubDateKey = new JsonString("PublishDate");
			JsonString relNumKey = new JsonString("ReleaseNum");
			JsonString pubIdKey = new JsonString("SourceID");
			JsonString coverKey = new JsonString("Cover");
			JsonString coverUrlKey = new JsonString("max_icon");
			int resultSize = 0;
			// The reply is an object keyed by release GUID, and each value holds that release's
			// fields.
			for (ApiResponse relIdResp : infoObj.keySet()) {
				ApiResponse relObjResp = infoObj.get(relIdResp);
				if (relIdResp instanceof JsonString && relObjResp instanceof JsonObject) {
					JsonObject relObj = (JsonObject) relObjResp;
					ApiResponse pubDateObj = relObj.get(pubDateKey);
					ApiResponse relNumObj = relObj.get(relNumKey);
					ApiResponse pubIdObj = relObj.get(pubIdKey);
					String coverUrl = "";
					ApiResponse coverResp = relObj.get(coverKey);
					if (coverResp instanceof JsonObject) {
						ApiResponse coverUrlResp = ((JsonObject)coverResp).get(coverUrlKey);
						if (coverUrlResp instanceof JsonString) {
							coverUrl = StringUtil.replace(((JsonString)coverUrlResp).getValue(), "s", "1b");
						}
					}
					// A release without a string date, a string number and a numeric source id is
					// skipped and not counted.
					if (pubDateObj instanceof JsonString && relNumObj instanceof JsonString && pubIdObj instanceof JsonNumber) {
						NetworkBook book = new NetworkBook(((JsonString)relIdResp).getValue(), ((JsonNumber)pubIdObj).getValue(), ((JsonString)relNumObj).getValue(), ((JsonString)pubDateObj).getValue(), coverUrl, null);
						acquiredReleaseGUIDs.add(book.id);
						// Each parsed release is also passed back through guidsToRemove, so the
						// caller saves it as purchased.
						guidsToRemove.add(book.id);
						books.add(book);
						resultSize++;
					}
				}
			}
			// If some requested releases are not parsed, the counts switch to the local list. For
			// example, 8 requested and 6 parsed sets fallbackMode, and load then takes totalCount
			// from the stored books.
			if (releaseIds.size() > resultSize) {
				fallbackMode = true;
			}
		} 
		// Cancellation is read after the request, and the parsed books are stored even when it is
		// set.
		final boolean canceled = collector.isCanceled();
		if (!books.isEmpty()) {
			NetworkManager.getInstance().storeIssues(books);
			books.clear();
		}
		result = canceled;
	}

	return result;
}
/**
 * Returns the maxCount given to the constructor, not the number of releases loaded.
 */
public int getIssueCount() {
	return maxCount;
}
}
