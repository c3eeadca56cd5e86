package org.geometerplus.fbreader.network.parkreader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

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
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.core.util.StringUtil;

/**
 * Catalog of the signed-in user's purchased publications. Pages come from the server when
 * possible. The items shown are always built from the locally cached publications and releases,
 * which each server page updates first.
 */
public class PurchasedBooksCatalog extends NetworkCatalogItem {
    private int firstIndex;
    private boolean needsRefresh;

    public PurchasedBooksCatalog(NetworkContext context) {
        super(
                context,
                ZLResource.resource("networkLibrary").getResource("purchasedTitle").getValue(),
                ZLResource.resource("networkLibrary").getResource("purchasedSummary").getValue(),
                null,
                Collections.<String, String>emptyMap(),
                258);

        // getUrl builds on the "main" link stored under key 1.
        urls.put(1, link.getUrl("main"));
    }

    @Override
    public String getUrl() {
        return urls.get(1)
                + "#getUserIssues";
    }

    /**
     * A null pattern does nothing. Otherwise paging restarts at index 1, and only entries whose
     * name contains the pattern, ignoring case, are added.
     */
    public void reload(String pattern, NetworkItemCollector collector) throws ZLNetworkException {
        if (pattern != null) {
            totalCount = 0;
            nextIndex = 1;
            loadIssues(pattern, collector);
        }
    }

    /**
     * Starts the list from its first item; resumeLoading pages on.
     */
    @Override
    public void load(NetworkItemCollector collector) throws ZLNetworkException {
        totalCount = 0;
        nextIndex = 1;
        loadIssues(null, collector);
    }

    @Override
    public void resumeLoading(NetworkItemCollector collector) throws ZLNetworkException {
        loadIssues(null, collector);
    }

    /*
     * Loads the user's purchased issues.
     */
    private void loadIssues(String pattern, NetworkItemCollector collector)
            throws ZLNetworkException {

        if (totalCount == 0) {
            // we aim to load items from the beginning so drop the flag until we found any issues
            // that needs to get refreshed
            needsRefresh = false;
        }
        collector.setStatus(-2);

        // need to login
        ParkReaderAuthenticationManager am =
                (ParkReaderAuthenticationManager) link.getAuthenticationManager();
        boolean authenticated;
        try {
            // A network error is treated as authenticated so cached issues can still be listed.
            // The needsRefresh flag it sets skips the server load.
            authenticated = am.ensureAuthenticated(true, true);
        } catch (ZLNetworkException ex) {
            // no network, will try to load offline
            authenticated = true;
            needsRefresh = true;
        }

        if (!authenticated) {
            throw new ZLNetworkException("authenticationFailed");
        }
        // Even on the offline path, an existing authorization is still required.
        if (!am.isAuthorised()) {
            throw new ZLNetworkException("authenticationFailed");
        }

        if (collector.isCanceled()) {
            // we're no longer needed
            return;
        }

        final int ui = am.getUserId();
        // Records where this page starts before the server load advances nextIndex. For example,
        // with nextIndex 9 and 8 results, the cached slice covers items 9 to 16.
        this.firstIndex = nextIndex;
        boolean loaded = false;

        // try loading from the server first
        if (!needsRefresh) {
            try {
                loaded = loadUserPublications(collector, ui, am.getSessionId());
            } catch (ZLNetworkException e) {
                // failed to load issues, continue using cached results
                needsRefresh = true;
            }
            // This is true only when the collector was canceled during the server load. After a
            // normal server load the items are still built from the cache it has just refreshed.
            if (loaded) {
                return;
            }
        }

        // build the list from the cached issues
        final ArrayList<NetworkPublication> list = new ArrayList<NetworkPublication>();
        final HashMap<Integer, List<NetworkBook>> cache =
                new HashMap<Integer, List<NetworkBook>>();
        final HashSet<String> set = new HashSet<String>();
        final NetworkManager manager = NetworkManager.getInstance();
        manager.loadPurchasedPublications(ui, list);
        manager.loadPurchasedIssuesByPublication(ui, cache);
        manager.loadHoldedIssueIds(ui, set);

        // Once something is known to be missing, the counters come from the cache size. The slice
        // then runs from firstIndex to the end of the cached list.
        if (needsRefresh) {
            // we know something is missing so let's start counters here
            totalCount = list.size();
            nextIndex = totalCount + 1;
        }

        // The list is sorted before slicing so the same index range selects the same entries on
        // each page.
        Collections.sort(list, new ReleaseComparator(cache, 0));

        // The pattern is lowercased once; matching is a case-insensitive substring test.
        final String p = pattern != null ? pattern.toLowerCase() : null;

        // This converts the 1-based page range to 0-based list indices, with both bounds clamped
        // to the list size.
        for (NetworkPublication r : list.subList(Math.min(firstIndex - 1, list.size()), Math.min(nextIndex - 1, list.size()))) {
            if (p != null && !r.title.toLowerCase().contains(p)) {
                continue;
            }
            final List<NetworkBook> issues = cache.get(r.id);
            // A publication with several releases becomes a subtree summarised by its first cached
            // release. A single release is added directly. Each listed publication needs at least
            // one cached release for get(0).
            if (r.num > 1) {
                String summary = formatSummary(issues.get(0));
                NetworkUrlInfo info = new NetworkUrlInfo(issues.get(0).cover);
                collector.addItem(
                                        link, new UserIssuesTree(link, r, summary, info, r.num));
            } else {
                final NetworkBook issue = issues.get(0);
                collector.addItem(link, new PeriodicalReleaseItem(link, r.title, r.description, true,
                        set.contains(issue.id), issue));
            }
            if (needsRefresh) {
                nextIndex++;
            }
        }

        // loading is over
        collector.commitItems(link);
    }

    /**
     * The resource string takes the release number and the publish date as its two format
     * arguments.
     */
    protected String formatSummary(NetworkBook b) {
        return String.format(ZLResource.resource("networkLibrary")
                .getResource("issueSummarySmall").getValue(), b.number, b.publishDate);
    }

    /*
     * Loads the user's publication list from the server and stores missing details in the cache.
     * @return <code>true</code> if collector held the process and we need to exit immediately
     */
    private boolean loadUserPublications(NetworkItemCollector collector, int uid, String sid)
            throws ZLNetworkException {
        // we need to know what is cached in DB so that update/insert can be used appropriately.
        final NetworkManager manager = NetworkManager.getInstance();

        // ids of cached publications
        final HashSet<Integer> cachedSources = new HashSet<Integer>();
        // guids of cached releases
        final HashSet<String> cached = new HashSet<String>();
        // Cached ids are read first so each returned release can be classed as needing insert,
        // link or nothing.
        manager.loadAllPublicationIds(cachedSources);
        manager.loadAllIssueIds(cached);

        // map of [[publication]] to number of [[releases]] to be loaded
        final LinkedHashMap<String, Integer> sources = new LinkedHashMap<String, Integer>();

        final SoapRequest request = new SoapRequest(link, new ParkRequestBuilder(
                "ParkReaderGetUserPublicationsList").add("SelFrom", nextIndex)
                .add("SelNum", 8).add("SessionID", sid).toString());
        final ApiResponse response = request.loadPublication();
        // A reply without the list is read from the cache, as after a network error.
        needsRefresh = true;

        if (response instanceof JsonObject) {

            final JsonString totalFound = new JsonString("TotalFound");
            final JsonString totalReleases = new JsonString("TotalReleases");
            final JsonString sourceId = new JsonString("SourceID");
            final JsonString releaseGuid = new JsonString("ReleaseGUID");
            final JsonString result = new JsonString("Result");

            final ApiResponse resultValue = ((JsonObject) response).get(result);
            final ApiResponse totalValue = ((JsonObject) response).get(totalFound);

            if (resultValue instanceof JsonArray && totalValue instanceof JsonNumber) {
                needsRefresh = false;

                final JsonArray array = (JsonArray) resultValue;
                // nextIndex moves past every array entry, including entries skipped below as
                // malformed.
                totalCount = ((JsonNumber) totalValue).intValue();
                nextIndex += array.size();

                final ArrayList<String> toLoad = new ArrayList<String>();
                final HashSet<String> userReleases = new HashSet<String>();
                manager.loadPurchasedIssueIds(uid, userReleases);
                // releases to be linked to the user
                final ArrayList<String> toUpdate = new ArrayList<String>();

                for (ApiResponse o : array) {
                    if (!(o instanceof JsonObject)) {
                        continue;
                    }

                    final JsonObject object = (JsonObject) o;

                    final ApiResponse _sourceId = object.get(sourceId);
                    final ApiResponse _releaseGuid = object.get(releaseGuid);
                    final ApiResponse _totalReleases = object.get(totalReleases);

                    if (!(_sourceId instanceof JsonNumber) ||
                            !(_releaseGuid instanceof JsonString) ||
                            !(_totalReleases instanceof JsonNumber))
                        continue;

                    final String guid = ((JsonString) _releaseGuid).getValue();

                    // An uncached release has its details fetched, and loadReleaseInfo links it. A
                    // cached but unlinked release is only linked. A cached release that is already
                    // linked needs nothing.
                    if (!cached.contains(guid)) {
                        // found one to insert
                        toLoad.add(guid);
                    } else if (!userReleases.remove(guid)) {
                        // cached, but not yet linked to this user
                        toUpdate.add(guid);
                    }

                    // Publication details are requested for every source, as a cached publication
                    // (stored when browsing or holding) does not know the user's release count. A
                    // repeated source keeps the last release count seen, and the LinkedHashMap
                    // keeps response order.
                    sources.put(String.valueOf(((JsonNumber) _sourceId).intValue()),
                            ((JsonNumber) _totalReleases).intValue());
                }

                boolean killme = collector.isCanceled();

                if (!killme) {
                    // Publications are fetched and saved before their releases.
                    killme = loadPublicationInfo(collector, sid, sources, cachedSources);
                }

                if (!killme) {
                    killme = loadReleaseInfo(collector, sid, toLoad, cached, toUpdate);
                }

                // link the releases to the user
                manager.savePurchasedIssues(uid, toUpdate);

                if (killme) {
                    return true;
                }
            }
        }

        return false;
    }

    /*
     * Loads issues details.
     * @return <code>true</code> if collector held the process and we need to exit immediately
     */
    private boolean loadReleaseInfo(NetworkItemCollector collector, String sid,
            ArrayList<String> guids, Collection<String> cached,
            Collection<String> toUpdate) throws ZLNetworkException {
        final ArrayList<NetworkBook> list = new ArrayList<NetworkBook>();
        boolean ret = false;

        if (guids.isEmpty()) {
            // With nothing to fetch, no request is sent; only the cancellation state is returned.
            return collector.isCanceled();
        }

        ret = collector.isCanceled();
        if (ret) {
            return true;
        }

        final SoapRequest request = new SoapRequest(link, new ParkRequestBuilder(
                "ParkReaderGetReleaseInfo")
                .add("ReleaseGUID", guids)
                .toString());
        final ApiResponse response = request.loadPublication();

        if (response instanceof JsonObject) {
            final JsonObject master = (JsonObject) response;
            final JsonString publishDate = new JsonString("PublishDate");
            final JsonString num = new JsonString("ReleaseNum");
            final JsonString guid = new JsonString("SourceID");
            final JsonString icon = new JsonString("Cover");
            final JsonString maxIcon = new JsonString("max_icon");

            int nr = 0;

            // The response is keyed by release guid. Entries missing a date string, a number
            // string or a numeric SourceID are skipped.
            for (ApiResponse k : master.keySet()) {
                final ApiResponse data = master.get(k);
                if (!(k instanceof JsonString) ||
                        !(data instanceof JsonObject)) {
                    continue;
                }
                final JsonObject issue = (JsonObject) data;
                final ApiResponse _publishDate = issue.get(publishDate);
                final ApiResponse _num = issue.get(num);
                final ApiResponse _guid = issue.get(guid);

                // The cover stays empty when the response has no max_icon string.
                String covr = "";

                final ApiResponse _icon = issue.get(icon);
                if (_icon instanceof JsonObject) {
                    final ApiResponse _maxIcon = ((JsonObject) _icon).get(maxIcon);
                    if (_maxIcon instanceof JsonString) {
                        covr = StringUtil.replace(((JsonString) _maxIcon).getValue(), "s", "1b");
                    }
                }

                if (!(_publishDate instanceof JsonString) ||
                        !(_num instanceof JsonString) ||
                        !(_guid instanceof JsonNumber))
                    continue;

                final NetworkBook item = new NetworkBook(((JsonString) k).getValue(),
                        ((JsonNumber) _guid).intValue(), ((JsonString) _num).getValue(),
                        ((JsonString) _publishDate).getValue(), covr, null);
                // we just gave information back into DB so treat it as cached
                cached.add(item.id);
                // toUpdate is the caller's list, so newly saved releases are linked to the user by
                // addUserReleases.
                toUpdate.add(item.id);
                list.add(item);
                ++nr;
            }

            // some of the requested issues were not returned
            if (guids.size() > nr) {
                needsRefresh = true;
            }
        }

        ret = collector.isCanceled();

        if (!list.isEmpty()) {
            NetworkManager.getInstance().storeIssues(list);
            list.clear();
        }

        // true when the collector was canceled during the request
        return ret;
    }

    /*
     * Loads publication details.
     * @return <code>true</code> if collector held the process and we need to exit immediately
     */
    private boolean loadPublicationInfo(NetworkItemCollector collector, String sid,
            HashMap<String, Integer> sources, Collection<Integer> diff) throws ZLNetworkException {
        final ArrayList<NetworkPublication> list = new ArrayList<NetworkPublication>();
        boolean ret = false;

        // With no publications to fetch, no request is sent.
        if (sources.isEmpty()) {
            return collector.isCanceled();
        }

        ret = collector.isCanceled();
        if (ret) {
            return true;
        }

        final SoapRequest request = new SoapRequest(link, new ParkRequestBuilder(
                "ParkReaderGetPublicationInfo").add("SourceID",
                        new ArrayList<String>(sources.keySet())).toString());
        final ApiResponse response = request.loadPublication();

        if (response instanceof JsonObject) {
            final JsonString sourceName = new JsonString("SourceName");
            final JsonString sourceTypeId = new JsonString("SourceTypeID");
            final JsonString sourceIsFree = new JsonString("SourceIsFree");
            final JsonObject master = (JsonObject) response;

            int nr = 0;

            for (ApiResponse k : master.keySet()) {
                final ApiResponse data = master.get(k);
                // The response is keyed by numeric publication id. Entries missing a name, a
                // numeric type or a free-flag string are skipped.
                if (!(k instanceof JsonNumber) ||
                        !(data instanceof JsonObject)) {
                    continue;
                }
                final JsonObject source = (JsonObject) data;
                final ApiResponse _sourceName = source.get(sourceName);
                final ApiResponse _sourceTypeId = source.get(sourceTypeId);
                final ApiResponse _sourceIsFree = source.get(sourceIsFree);
                if (!(_sourceName instanceof JsonString) ||
                        !(_sourceTypeId instanceof JsonNumber) ||
                        !(_sourceIsFree instanceof JsonString))
                    continue;
                final int typeId = ((JsonNumber) _sourceTypeId).intValue();
                final int _id = ((JsonNumber) k).intValue();
                final NetworkPublication record = new NetworkPublication(
                        _id,
                        typeId,
                        ((JsonString) _sourceName).getValue(),
                        ((JsonString) _sourceIsFree).equals("1"),
                        sources.get(String.valueOf(_id)));
                // we just gave information back into DB so treat it as cached
                diff.add(_id);
                list.add(record);
                ++nr;
            }

            // some of the requested publications were not returned
            if (sources.keySet().size() > nr) {
                needsRefresh = true;
            }
        }

        if (!list.isEmpty()) {
            NetworkManager.getInstance().storePublications(list);
            list.clear();
        }

        return ret;
    }
}
