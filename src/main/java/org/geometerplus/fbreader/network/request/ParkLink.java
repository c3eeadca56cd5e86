/*
 * Network context for the store. It is built on first use from a server root read from server.xml,
 * maps three tagged catalog urls to their catalogs, owns the store account and rewrites issue and
 * demo urls into download links. loadPublications fetches publication details in batches and turns
 * them into publication items with two requests per batch: publication info first, then info on
 * each publication's last release.
 */
package org.geometerplus.fbreader.network.request;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.geometerplus.fbreader.Paths;
import org.geometerplus.fbreader.network.IconSize;
import org.geometerplus.fbreader.network.NetworkCatalogItem;
import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.fbreader.network.NetworkUrlInfo;
import org.geometerplus.fbreader.network.authentication.soap.CategoryCatalog;
import org.geometerplus.fbreader.network.parkreader.ParkReaderNetworkLink;
import org.geometerplus.fbreader.network.sources.periodicals.PeriodicalPublicationItem;
import org.geometerplus.fbreader.network.parkreader.PurchasedBooksCatalog;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.core.util.StringUtil;

public class ParkLink
extends NetworkContext {
	private static ParkLink instance = null;
	private ParkReaderAuthenticationManager authenticationManager = null;

	@Override
	public ParkReaderAuthenticationManager getAuthenticationManager() {
		// The first call creates the manager and tries a network login; see getTree.
		return getTree();
	}

	public static ParkLink getInstance() {

		// The instance is built once; later calls return it whatever server.xml then holds.
		if (instance == null) {
			String requestRoot = null;

			// Any failure reading or parsing server.xml leaves requestRoot null, which selects the
			// fixed fallback root below.
			try {
				ServerConfigReader serverConfigReader = new ServerConfigReader();
				serverConfigReader.read(ZLFile.createFileByPath(Paths.dataDirectory() + "/server.xml"));
				requestRoot = serverConfigReader.getUrl();
				if (requestRoot == null)
					requestRoot = null;
			}
			catch (Exception ex) { }

			Log.w("bookshop", "ParkLink.java //TODO remove server.xml test");
			if (requestRoot == null) {
				Log.e("bookshop", "server.xml parse error: requestRoot is null");
				requestRoot = "http://mobile.bookapp.example/soap_server_android.php";
			}
			instance = new ParkLink(requestRoot);
		}

		return instance;
	}

	private final String requestRoot;

	private ParkLink(String requestRoot) {
		super("park.ru", "bookshop.example catalog", "Experimental bookshop.example catalog", "none", "ru", new HashMap<String,String>());
		this.requestRoot = requestRoot;

		// The catalogue root and search both use requestRoot; CategoryCatalog reads the "main"
		// entry.
		urls.put("main", requestRoot);
		urls.put("signUpInBrowser", "http://bookapp.example/");
		urls.put("search", requestRoot);
		urls.put("refillAccount", "http://tools.bookapp.example/mobile-room/user_admin");
	}

	@Override
	public String getMineUrl() {
		// The NUL character separates the root from a tag, so these three urls differ from each
		// other and from the plain root; createCatalogItem matches them exactly.
		return requestRoot + '\0' + "Mine";
	}

	@Override
	public String getHeldUrl() {
		return requestRoot + '\0' + "Holded";
	}

	public String getCatalogueUrl() {
		return requestRoot + '\0' + "Catalogue";
	}

	public static void loadPublications(
		NetworkContext networkContext,
		String sessionId,
		List<String> idList,
		NetworkItemCollector collector) throws ZLNetworkException {

		// Ids are sent 32 at a time, so 70 ids make the batches 0–32, 32–64 and 64–70.
		for (int i = 0; i < idList.size(); i = i + 32) {
			int to = Math.min(i + 32, idList.size());
			List<String> sublist = idList.subList(i, to);
			System.err.println("FBREADER: loading publications - from " + i + " to " + to + " of " + idList.size());

			// Publication info comes back as an object keyed by source id; the parser turns these
			// integer-text keys into JsonNumber.
			ApiResponse response = new SoapRequest(networkContext, new ParkRequestBuilder("ParkReaderGetPublicationInfo").addParameter("SourceID", sublist).toString()).loadPublication();
			if (response instanceof JsonObject) {
				String summaryFormat = ZLResource.resource("networkLibrary").getResource("publicationSummarySmall").getValue();
				JsonString jSourceName = new JsonString("SourceName");
				JsonString jSourceTypeID = new JsonString("SourceTypeID");
				JsonString jSourceIsFree = new JsonString("SourceIsFree");
				JsonString jLastReleaseGUID = new JsonString("LastReleaseGUID");
				JsonString jCover = new JsonString("Cover");
				JsonString jMaxIcon = new JsonString("max_icon");
				JsonString jMedIcon = new JsonString("med_icon");
				JsonString jMinIcon = new JsonString("min_icon");

				JsonObject jData = (JsonObject)response;
				LinkedList<String> lastReleaseGuids = new LinkedList<String>();

				// The first pass collects each publication's last release guid, so that one
				// release-info request covers the whole batch.
				for (ApiResponse jKey : jData.keySet()) {
					ApiResponse jValue = jData.get(jKey);
					if (!(jKey instanceof JsonNumber) || !(jValue instanceof JsonObject))
						continue;

					JsonObject jvData = (JsonObject)jValue;
					response = jvData.get(jLastReleaseGUID);
					if (response instanceof JsonString)
						lastReleaseGuids.add(((JsonString)response).getValue());
				}

				response = new SoapRequest(networkContext, new ParkRequestBuilder("ParkReaderGetReleaseInfo").addParameter("ReleaseGUID", lastReleaseGuids).toString()).loadPublication();
				// If the release-info reply is not an object, the whole batch adds no items and
				// the loop moves on to the next batch.
				if (!(response instanceof JsonObject))
					continue;

				JsonObject jReleaseInfo = (JsonObject) response;
				// The second pass builds the items; an entry is skipped unless it has a numeric
				// key, a string name, a numeric type, a string free flag and a string last release
				// guid.
				for (ApiResponse jKey : jData.keySet()) {
					response = jData.get(jKey);
					if (!(jKey instanceof JsonNumber) || !(response instanceof JsonObject))
						continue;

					JsonObject jvData = (JsonObject) response;
					ApiResponse aJSourceName = jvData.get(jSourceName);
					ApiResponse aJSourceTypeID = jvData.get(jSourceTypeID);
					ApiResponse aJSourceIsFree = (ApiResponse)jvData.get(jSourceIsFree);
					ApiResponse aJLastReleaseGUID = jvData.get(jLastReleaseGUID);

					if (!(aJSourceName instanceof JsonString) || !(aJSourceTypeID instanceof JsonNumber) || !(aJSourceIsFree instanceof JsonString) || !(aJLastReleaseGUID instanceof JsonString))
						continue;

					NetworkUrlInfo info = new NetworkUrlInfo();
					// Placeholders shown when the release info is missing or lacks either
					// ReleaseNum or PublishDate as text.
					String releaseNum = "?";
					String publishDate = "????-??-??";

					// Found by the guid's text, since JsonString hashes and compares by its text.
					ApiResponse aJLastReleaseInfo = jReleaseInfo.get(aJLastReleaseGUID);
					if (aJLastReleaseInfo instanceof JsonObject) {
						JsonString jPublishDate = new JsonString("PublishDate");
						ApiResponse aJPublishDate = ((JsonObject)aJLastReleaseInfo).get(jPublishDate);
						JsonString jReleaseNum = new JsonString("ReleaseNum");
						ApiResponse aJReleaseNum = ((JsonObject)aJLastReleaseInfo).get(jReleaseNum);
						if ((aJReleaseNum instanceof JsonString) && (aJPublishDate instanceof JsonString)) {
							releaseNum = ((JsonString)aJReleaseNum).getValue();
							publishDate = ((JsonString)aJPublishDate).getValue();
						}

						ApiResponse aJCover = ((JsonObject)aJLastReleaseInfo).get(jCover);
						if (aJCover instanceof JsonObject) {
							JsonObject jCoverImages = (JsonObject)aJCover;
							// Only string entries named min_icon, med_icon and max_icon are used;
							// the large url is altered by StringUtil.replace before it is kept.
							for (ApiResponse jImg : jCoverImages.keySet()) {
								ApiResponse aJImg = jCoverImages.get(jImg);
								if (aJImg instanceof JsonString) {
									if (jImg.equals(jMinIcon)) {
										info.urls.put(IconSize.MIN, ((JsonString)aJImg).getValue());
									} else if (jImg.equals(jMedIcon)) {
										info.urls.put(IconSize.MED, ((JsonString)aJImg).getValue());
									} else if (jImg.equals(jMaxIcon)) {
										info.urls.put(IconSize.MAX, StringUtil.replace(((JsonString)aJImg).getValue(), "s", "1b"));
									}
								}
							}
						}
					}

					String summary = null;
					int typeId = ((JsonNumber)aJSourceTypeID).intValue();
					// With the placeholders, this test fails only when the server sent both values
					// as empty text, and then the item has no summary.
					if ((releaseNum != null && releaseNum.length() > 0) || (publishDate != null && publishDate.length() > 0)) {
						summary = String.format(summaryFormat, releaseNum, publishDate);
					}
					// The free flag is true only for the text "1"; JsonString compares equal to a
					// String with the same text.
					collector.addItem(
							networkContext,
							new PeriodicalPublicationItem(
								networkContext,
								((JsonNumber)jKey).intValue(),
								typeId,
								((JsonString)aJSourceIsFree).equals("1"),
								((JsonString)aJSourceName).getValue(),
								summary,
								info
							));
				}
			}
		}
	}

	@Override
	public NetworkCatalogItem createCatalogItem(String url) {
		// Returns null for any url other than the three tagged ones.
		if (getMineUrl().equals(url))
			return new PurchasedBooksCatalog(this);
		else if (getHeldUrl().equals(url))
			return new ParkReaderNetworkLink(this);
		else if (getCatalogueUrl().equals(url))
			return new CategoryCatalog(this);
		else
			return null;
	}

	public ParkReaderAuthenticationManager getTree() {
		// Made once; a login that fails or throws is followed by logout, which clears the stored
		// session and user id, so the account starts signed out.
		if (authenticationManager == null) {
			authenticationManager = new ParkReaderAuthenticationManager(this, null);
			boolean logged = false;
			try {
				logged = authenticationManager.login(true);
			} catch (ZLNetworkException e) {
			  // login error no problem
			}

			if (!logged)
				authenticationManager.logout();
		}
		return authenticationManager;
	}

	@Override
	public String rewriteUrl(String url) {
		String sessionID = null;
		String path;
		{
			// A url of the form session:SID/issue:ID or session:SID/demo:ID is split at the first
			// slash after the prefix into the session and the path.
			if (url.startsWith("session:")) {
				int index = url.indexOf('/', "session:".length());
				sessionID = url.substring("session:".length(), index);
				path = url.substring(index + 1);
			} else {
				path = url;
			}
		}
		{
			// A path with neither prefix returns the url unchanged; issue and demo links differ
			// only in the type parameter, epub versus epubp.
			if (path.startsWith("issue:")) {
				url = buildIssueUrl(sessionID, path.substring("issue:".length()));
			} else if (path.startsWith("demo:")) {
				url = buildDemoUrl(sessionID, path.substring("demo:".length()));
			}
		}
		return url;
	}

	/**
	 * The session and release id are inserted as given, without encoding.
	 */
	final private String buildIssueUrl(String sessionID, String rid) {
		return "http://content.bookshop.example/get_content.php?ses_id="+sessionID+"&rid="+rid+"&type=epub";
	}

	final private String buildDemoUrl(String sessionID, String rid) {
		return "http://content.bookshop.example/get_content.php?ses_id="+sessionID+"&rid="+rid+"&type=epubp";
	}
}
