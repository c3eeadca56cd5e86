/*
 * Shows the publications of one category as a paged network catalog. The constructor stores the
 * link's main URL under key 1 and starts paging at index 1, and getUrl builds an address from that
 * URL and the category id. Each load call sends a category request starting at nextIndex and reads
 * the total and a page of numeric publication ids from the JSON reply. It then advances nextIndex
 * and passes the ids, with the session id, to ParkLink.loadPublications to fill the collector.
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

public class CategoryBooksCatalog extends NetworkCatalogItem {
	
    /**
     * Must parse as an int, since load passes it through Integer.parseInt; a non-numeric id throws
     * NumberFormatException there.
     */
    public final String categoryId;

	public CategoryBooksCatalog(NetworkContext context, String name, String categoryId) {
		super(
            context,
            name,
            null,
            null,
            Collections.<String, String>emptyMap()
        );

		this.categoryId = categoryId;
        this.urls.put(1, link.getUrl("main"));
        // nextIndex is 1-based and is never reset in this class, so each load call continues from
        // where the previous page ended.
        this.nextIndex = 1;
        this.totalCount = 0;
	}
	
	@Override
	public String getUrl() {
        return urls.get(1)
                + "#IosGetPublicationsByTag&ctg_id="
                    + categoryId + "&order=name";
	}

	@Override
	public void load(NetworkItemCollector collector) throws ZLNetworkException {
        final String sessionId = ((ParkReaderAuthenticationManager) link
            .getAuthenticationManager()).getSessionId();

        collector.setStatus(-2);

        final SoapRequest request = new SoapRequest(
            link,
                new ParkRequestBuilder(
                    "ParkReaderGetCategoryPublications"
                )
                    .add("CtgID", Integer.parseInt(categoryId))
                    .add("Order", "Name")
                    .add("SelFrom", nextIndex)
                    .add("SelNum", 8)
                    .toString()
        );
        final ApiResponse response = request.loadPublication();


        if (response instanceof JsonObject) {
            final JsonString result = new JsonString("Result");
            final JsonString totalFound = new JsonString("TotalFound");

            final ApiResponse resultValue = ((JsonObject) response).get(result);
            final ApiResponse totalValue = ((JsonObject) response).get(totalFound);

            if (resultValue instanceof JsonArray && totalValue instanceof JsonNumber) {
                final JsonArray array = (JsonArray) resultValue;
                totalCount = ((JsonNumber) totalValue).intValue();
                // Advances by the whole array size, including entries skipped below as
                // non-numeric; for example, starting at 1 with 8 entries, the next request starts
                // at 9.
                nextIndex += array.size();
                final ArrayList<String> publicationIds = new ArrayList<String>();

                for (ApiResponse r : array) {
                    if (!(r instanceof JsonNumber)) {
                        continue;
                    }
                    publicationIds.add(Integer.toString(((JsonNumber) r).intValue()));
                }

                ParkLink.loadPublications(link, sessionId, publicationIds, collector);
            }

            // Items are committed only when the reply is a JSON object; any other reply returns
            // without committing.
            collector.commitItems(link);
        }
	}
	
}
