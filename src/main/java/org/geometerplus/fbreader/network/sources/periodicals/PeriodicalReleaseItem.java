/*
 * Represents one periodical release as a network item whose links and child articles come from the
 * server and the local store. The constructor and reload build its links: a full-issue action when
 * the user is logged in with a session, a demo link, and a price entry once a price is known.
 * loadChildren checks purchase status on the server and then fills in the price, from the store
 * first and the server second. It then delivers article items from stored documents, or else from
 * an id-list request followed by an article-info request. The purchased and bookmarked fields are
 * package-visible so the publication item can reset them when the user changes.
 */
package org.geometerplus.fbreader.network.sources.periodicals;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.BookStorage;
import org.geometerplus.fbreader.network.CurrencyUtils;
import org.geometerplus.fbreader.network.ArticleItem;
import org.geometerplus.fbreader.network.AuthInfo;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.fbreader.network.NetworkUrlInfo;
import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.fbreader.network.ArticleInfo;
import org.geometerplus.fbreader.network.NetworkActionItem;
import org.geometerplus.fbreader.network.NetworkBook;
import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkManager;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.json.IntResultResponse;
import org.geometerplus.fbreader.network.json.JsonArray;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

public class PeriodicalReleaseItem extends AuthInfo {
	/**
	 * Set from the publication's loadAll flag.
	 */
	final boolean subscribed;
	boolean purchased;
	boolean bookmarked;

	/**
	 * Shared NetworkBook; loadChildren writes the price into it, so later link builds see that
	 * price.
	 */
	public final NetworkBook publication;

	public PeriodicalReleaseItem(NetworkContext nc, String siteName, boolean subscribed, boolean purchased, boolean bookmarked, NetworkBook book) {
		super(nc, siteName, null, new NetworkUrlInfo(book.cover),
			book.id, book.number, book.publishDate, Collections.emptyList());
		this.subscribed = subscribed;
		this.purchased = purchased;
		publication = book;
		this.bookmarked = bookmarked;
		ParkReaderAuthenticationManager mgr =
			(ParkReaderAuthenticationManager)link.getAuthenticationManager();
		mgr.getSessionId();
		// Links are built here, so they exist before any load or reload.
		buildChildren();
	}

	@Override
	public void reload() {
		buildChildren();
	}

	private void buildChildren() {
		ParkReaderAuthenticationManager mgr =
			(ParkReaderAuthenticationManager)link.getAuthenticationManager();
		final int userId = mgr.getUserId();
		final String sessionId = mgr.getSessionId();
		// The issue link needs both a user id other than -1 and a non-empty session. Otherwise the
		// full-issue entry (format 4, type 1: the NetworkActionItem) is removed, so a reload after logging out drops the link
		// left by an earlier build.
		if (userId != -1 && sessionId.length() > 0) {
			final BookStorage issue = new BookStorage(NetworkLibrary.buildUrl(link,
				"session:" + sessionId + "/issue:" + id), 4, 2);
			addUrl(new NetworkActionItem("//periodicals.example/" + userId + "/" + id, issue));
		} else {
			removeUrl(4, 1);
		}
		// The demo link is added even when no user is logged in.
		addUrl(new BookStorage(NetworkLibrary.buildUrl(link, "session:" + sessionId + "/demo:" + id), 3, 3));
		if (publication.price != null) {
			addUrl(createPriceItem(publication.price));
		}
	}

	private static BookStorage createPriceItem(String price) {
		return new CurrencyUtils(null, 4, 5, price);
	}

	/**
	 * The purchase and cost requests swallow network errors, but the article-list and article-info
	 * requests below do not, so their ZLNetworkException reaches the caller.
	 */
	@Override
	public void loadChildren(NetworkItemCollector collector) throws ZLNetworkException {
		ParkReaderAuthenticationManager mgr =
			(ParkReaderAuthenticationManager)link.getAuthenticationManager();
		final String sessionId = mgr.getSessionId();
		final NetworkManager nm = NetworkManager.getInstance();
		// True when the local store has this issue; it gates every store read and write below.
		final boolean hasPrice = nm.hasIssue(id);
		if (link.getAuthenticationManager().loginSafely(true))
		{
			HashSet<String> purchasedCities = new HashSet<String>();
			final int userId = ((ParkReaderAuthenticationManager)link.getAuthenticationManager()).getUserId();
			nm.loadPurchasedIssueIdsForPublication(userId, publication.sourceId, purchasedCities);
			// The server is asked only if the release is not already stored as purchased. A
			// Purchased value of 1 is stored for a release the cache knows, so the next load skips this request. Network errors
			// here are swallowed and loading continues.
			if (!purchasedCities.contains(id))
			{
				ApiResponse result;
				try {
					result = new SoapRequest(link, new ParkRequestBuilder("ParkReaderGetUserReleaseInfo")
							.addParameter("SessionID", sessionId)
							.addParameter("ReleaseGUID", id)
							.toString()).loadPublication();
					if (result instanceof JsonObject) {
						ApiResponse purchaseStatus = ((JsonObject)result).get(new JsonString("Purchased"));
						if (purchaseStatus instanceof JsonNumber) {
							int purchased = ((JsonNumber)purchaseStatus).intValue();
							// Purchase is saved only when the server reports 1 and the issue is in
							// the store, which is what lets later loads skip this request.
							if (purchased == 1 && hasPrice) {
								nm.savePurchasedIssues(userId, Collections.singletonList(id));
							}
						}
					}
				} catch (ZLNetworkException e) {
				}
			}
		}
		// The stored price is tried first; the server is asked only if no price is known
		// afterwards.
		if (publication.price == null) {
			if (hasPrice) {
				final String price = nm.getIssuePrice(id);
				if (price != null) {
					publication.price = price;
					addUrl(createPriceItem(price));
				}
			}
		}
		if (publication.price == null) {
			try {
				ApiResponse result;
				result = new SoapRequest(link, new ParkRequestBuilder("ParkReaderGetReleaseCost")
						.addParameter("SessionID", sessionId)
						.addParameter("ReleaseGUID", id)
						.toString()).loadPublication();
				if (result instanceof JsonObject) {
					// The reply is keyed by release id, and only an integer result is taken. It is
					// formatted with the "RUB" currency code before being shown, kept on the book
					// and, when the issue is stored, saved.
					ApiResponse r = ((JsonObject)result).get(new JsonString(id));
					if (r instanceof IntResultResponse) {
						final String price = String.valueOf(((IntResultResponse) r).getValue());
						final String priceWC = CurrencyUtils.format(price, "RUB");
						addUrl(createPriceItem(priceWC));
						publication.price = priceWC;
						if (hasPrice) {
							nm.setIssuePrice(id, priceWC);
						}
					}
				}
			} catch (ZLNetworkException e) {
			}
		}
		// Set once stored articles have been delivered; it skips both the server path and the
		// final delivery so items are not added twice.
		boolean added = false;
		LinkedList<ArticleInfo> articles = new LinkedList<ArticleInfo>();
		if (hasPrice) {
			articles = new LinkedList<ArticleInfo>();
			nm.loadIssueDocuments(id, articles);
			if (!articles.isEmpty()) {
				for (ArticleInfo value : articles) {
					collector.addItem(link, new ArticleItem(link, value));
				}
				collector.commitItems(link);
				added = true;
			}
		}
		if (!added) {
			ApiResponse result;
			result = new SoapRequest(link, new ParkRequestBuilder("ParkReaderGetReleaseArticliesList") //получить список заголовков статей в ней.
				.addParameter("SessionID", sessionId)
				.addParameter("ReleaseGUID", id)
				.toString()).loadPublication();
			// If the Result array is missing or holds no strings, the info request below is sent
			// with an empty id list.
			LinkedList<String> articleIds = new LinkedList<String>();
			if (result instanceof JsonObject) {
				final JsonString reportKey = new JsonString("Result");
				ApiResponse report = ((JsonObject) result).get(reportKey);
				if (report instanceof JsonArray) {
					for (ApiResponse r : (JsonArray) report) {
						if (r instanceof JsonString) {
							articleIds.add(((JsonString) r).stringValue());
						}
					}
				}
				// the year is the first four characters of the release date
				if (issueDate != null && issueDate.length() > 3) {
					result = new SoapRequest(link, new ParkRequestBuilder("ParkReaderGetArticleInfoLoader")
							.addParameter("DocID", articleIds) //запросить заголовок тех статей из выпусков, которые мы открыли.
							.addParameter("Year", issueDate.substring(0, 4))
							.toString()).loadPublication();
				} else {
					result = new SoapRequest(link, new ParkRequestBuilder("ParkReaderGetArticleInfo")
							.addParameter("DocID", articleIds) //запросить заголовок тех статей из выпусков, которые мы открыли.
							.toString()).loadPublication();
				}
				if (result instanceof JsonObject) {
					JsonObject object = (JsonObject)result;
					// Articles are added in the reply's key order. An entry lacking any of the
					// four string fields is skipped; the author is trimmed, the title is not, and
					// a blank rubric or annotation becomes null.
					for (ApiResponse id: object.keySet()) {
						ApiResponse article = object.get(id);
						final JsonString ARTICLE_TITLE = new JsonString("ArticleTitle");
						final JsonString ARTICLE_AUTHOR = new JsonString("ArticleAuthors");
						final JsonString ARTICLE_RUBRIC = new JsonString("ArticleRubric");
						final JsonString ARTICLE_ANNOTATION = new JsonString("ArticleAnnotation");
						if (id instanceof JsonString && article instanceof JsonObject) {
							JsonObject articleData = (JsonObject) article;
							final ApiResponse title = articleData.get(ARTICLE_TITLE);
							final ApiResponse author = articleData.get(ARTICLE_AUTHOR);
							final ApiResponse rubric = articleData.get(ARTICLE_RUBRIC);
							final ApiResponse annotation = articleData.get(ARTICLE_ANNOTATION);
							if (title instanceof JsonString && author instanceof JsonString && rubric instanceof JsonString && annotation instanceof JsonString) {
								String rub = ((JsonString)rubric).stringValue().trim();
								String ann = ((JsonString)annotation).stringValue().trim();
								if (rub.length() == 0) rub = null;
								if (ann.length() == 0) ann = null;
								articles.add(new ArticleInfo(
										((JsonString)id).stringValue(),
										((JsonString)author).stringValue().trim(),
										((JsonString)title).stringValue(),
										rub, ann
								));
							}
						}
						// Runs once per reply key with the list built so far, so the store ends up
						// with all parsed articles of the issue.
						if (hasPrice) {
							nm.storeIssueDocuments(this.id, articles);
						}
					}
				}
			}
		}
		// Nothing more is delivered if the cached articles were, the collector was interrupted or no
		// article was found.
		if (!added && !collector.isCanceled() && !articles.isEmpty()) {
			for (ArticleInfo value : articles) {
				collector.addItem(link, new ArticleItem(link, value));
			}
			collector.commitItems(link);
		}
	}
}
