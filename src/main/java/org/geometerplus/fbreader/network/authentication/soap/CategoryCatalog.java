/*
 * Asks the store for its category list in one request and turns each well-formed entry into a
 * child CategoryBooksCatalog. The request goes to the network's "main" url, which the constructor
 * copies into this item's urls.
 */
package org.geometerplus.fbreader.network.authentication.soap;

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
import org.geometerplus.fbreader.network.parkreader.CategoryBooksCatalog;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.resources.ZLResource;

/**
 * The catalogue root: the store's categories, all in one page, each a CategoryBooksCatalog.
 */
public class CategoryCatalog extends NetworkCatalogItem {
	public CategoryCatalog(NetworkContext link) {
		super(link, ZLResource.resource("networkLibrary").getResource("catalogue").getValue(), null, null, Collections.emptyMap());
		// getUrl reads this entry back, so it must be set before the item is used.
		urls.put(1, link.getUrl("main"));
	}

	@Override
	public String getUrl() {
		return urls.get(1) + "#getCategories";
	}

	@Override
	public void load(NetworkItemCollector collector) throws ZLNetworkException {
		collector.setStatus(-2);
		final ApiResponse response = new SoapRequest(link, new ParkRequestBuilder("ParkReaderGetCategories").toString()).loadPublication();
		// The reply must be an object with a Result array; any other shape adds no items, but the
		// load still commits.
		final ApiResponse result = response instanceof JsonObject ? ((JsonObject)response).get(new JsonString("Result")) : null;
		if (result instanceof JsonArray) {
			for (ApiResponse category : (JsonArray)result) {
				final ApiResponse id = category instanceof JsonObject ? ((JsonObject)category).get(new JsonString("CtgID")) : null;
				// A non-null id proves the category was a JsonObject, so this cast cannot fail.
				final ApiResponse name = id != null ? ((JsonObject)category).get(new JsonString("CtgName")) : null;
				if (id instanceof JsonNumber && name instanceof JsonString) {
					// Entries lacking a numeric CtgID or a string CtgName are skipped; the id is
					// passed as decimal text, so 12 becomes "12".
					collector.addItem(link, new CategoryBooksCatalog(link, ((JsonString)name).getValue(), String.valueOf(((JsonNumber)id).intValue())));
				}
			}
		}
		collector.commitItems(link);
	}
}
