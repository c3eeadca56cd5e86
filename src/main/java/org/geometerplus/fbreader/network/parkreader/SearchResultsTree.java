/*
 * A catalog item that runs a full-text search and loads the matching publications one page at a
 * time. Each load builds a ParkReaderGetPublicationsBySearch SOAP request that starts at
 * nextIndex. It reads the "Result" id array and the "TotalFound" count from the JSON reply and
 * advances nextIndex by the number of ids returned. It then passes up to ten ids to
 * ParkLink.loadPublications, which fills the collector. The inherited nextIndex and totalCount
 * fields carry the paging state from one load to the next.
 */
package org.geometerplus.fbreader.network.parkreader;

import java.util.ArrayList;
import java.util.Collections;

import org.geometerplus.fbreader.network.NetworkCatalogItem;
import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.json.JsonArray;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

public class SearchResultsTree extends NetworkCatalogItem {

	private final String query;

	public SearchResultsTree(NetworkContext networkContext, String query) {
			super(networkContext,
					query,
					null,
					null,
					Collections.emptyMap());
			this.query = query;
			// The search URL goes under key 1. Paging starts at SelFrom 1 with no total known yet.
			urls.put(1, link.getUrl("main"));
			nextIndex = 1;
			totalCount = 0;
	}

	@Override
	public void load(NetworkItemCollector collector)
			throws ZLNetworkException {
		loadSearchResults(collector);
		// This commits again after loadSearchResults, which commits only when ids were found, so a
		// search with no hits is still committed.
		collector.commitItems(link);
	}
	
	public void loadSearchResults(NetworkItemCollector collector) throws ZLNetworkException {
		collector.setStatus(-2);		
		// The link's authentication manager must be a ParkReaderAuthenticationManager or this cast
		// fails. The session id is used only by ParkLink.loadPublications below.
		final String sessionId = ((ParkReaderAuthenticationManager) link.getAuthenticationManager()).getSessionId();
		// SelNum 10 asks for ten ids per page, the same limit the loop below applies.
		String body = new ParkRequestBuilder("ParkReaderGetPublicationsBySearch").add("SearchDirection", "full").add("SearchString", query).add("SelFrom", nextIndex).add("SelNum", 10).toString();
		SoapRequest request = new SoapRequest(link, body);
		ApiResponse response = request.loadPublication();
		ArrayList<String> searchArray;

		if (response instanceof JsonObject) {
			JsonString result_key = new JsonString("Result");
			JsonString total_key = new JsonString("TotalFound");
			ApiResponse result_obj = ((JsonObject)response).get(result_key);
			ApiResponse total_obj = ((JsonObject)response).get(total_key);
			searchArray = new ArrayList<String>();
			if (result_obj instanceof JsonArray) {
				// When Result is an array, TotalFound must be a JsonNumber and each id in the
				// array must be a JsonNumber, or these casts throw.
				JsonNumber total = (JsonNumber) total_obj;
				totalCount = total.getValue();
				// nextIndex moves by the whole array size. For example, from 1, a reply with 10
				// ids makes the next page start at 11.
				nextIndex += ((JsonArray)result_obj).size();
				// At most 10 publications are taken from one page
				for (ApiResponse pid : (JsonArray)result_obj) {
					searchArray.add(Integer.toString(((JsonNumber)pid).getValue()));
					if (searchArray.size() >= 10) {
						break;
					}
				}
			}
			// A reply that is not an object, or that has no Result array, leaves the list empty,
			// so nothing is loaded and nothing is committed here.
			if (!searchArray.isEmpty()) {
				ParkLink.loadPublications(link, sessionId, searchArray, collector);
				collector.commitItems(link);
			}
		}
	}
}
