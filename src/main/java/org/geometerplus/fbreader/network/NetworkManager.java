package org.geometerplus.fbreader.network;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BookLibrary;

/**
 * The local cache of the store: publications, issues, the user's purchased and held issues,
 * issue articles and remote bookmarks. The storage the app opens at start-up registers itself as
 * the instance.
 */
public abstract class NetworkManager {
	private static NetworkManager ourInstance;

	public static NetworkManager getInstance() {
		return ourInstance;
	}

	protected NetworkManager() {
		ourInstance = this;
	}

	/**
	 * The issue of a downloaded book file, or null when the file or its issue is not known.
	 */
	public NetworkBook getNetworkBook(String path) {
		final Book book = Book.getByPath(path);
		final String issueId = book != null ? BookLibrary.getInstance().getBookReference(book.getId()) : null;
		return issueId != null ? loadIssue(issueId) : null;
	}

	/**
	 * Keeps an issue that is downloaded, and its publication, when no catalogue has stored it, so
	 * that getNetworkBook finds it.
	 */
	public void keepIssue(NetworkPublication publication, NetworkBook issue) {
		if (!hasIssue(issue.id)) {
			storePublications(Collections.singletonList(publication));
			storeIssues(Collections.singletonList(issue));
		}
	}

	public abstract void loadAllPublicationIds(Collection<Integer> ids);
	public abstract void loadAllIssueIds(Collection<String> ids);
	public abstract void loadPurchasedIssueIds(int userId, Collection<String> ids);
	public abstract void loadHoldedIssueIds(int userId, Collection<String> ids);
	public abstract void loadPurchasedIssueIdsForPublication(int userId, int publicationId, Collection<String> ids);
	public abstract void loadHoldedIssueIdsForPublication(int userId, int publicationId, Collection<String> ids);

	/**
	 * A num of 0 keeps the stored one.
	 */
	public abstract void storePublications(Collection<NetworkPublication> publications);
	/**
	 * Their publications must be stored first.
	 */
	public abstract void storeIssues(Collection<NetworkBook> issues);
	/**
	 * Replaces the issue's articles; the issue must be stored.
	 */
	public abstract void storeIssueDocuments(String issueId, List<ArticleInfo> articles);
	public abstract void loadIssues(int publicationId, List<NetworkBook> issues);
	public abstract void loadIssueDocuments(String issueId, List<ArticleInfo> docs);
	public abstract String getIssuePrice(String issueId);
	public abstract void setIssuePrice(String issueId, String price);

	/**
	 * The issues must be stored.
	 */
	public abstract void savePurchasedIssues(int userId, Collection<String> issueIds);
	public abstract void loadPurchasedPublications(int userId, List<NetworkPublication> publications);
	public abstract void loadPurchasedIssuesByPublication(int userId, Map<Integer,List<NetworkBook>> issuesByPublication);
	public abstract void loadPurchasedIssuesForPublication(int userId, int publicationId, List<NetworkBook> issues);

	/**
	 * The issues must be stored.
	 */
	public abstract void saveHoldedIssues(int userId, Collection<String> issueIds);
	public abstract void removeHoldedIssues(int userId, Collection<String> issueIds);
	public abstract void loadHoldedPublications(int userId, List<NetworkPublication> publications);
	public abstract void loadHoldedIssuesByPublication(int userId, Map<Integer,List<NetworkBook>> issuesByPublication);
	public abstract void storeHoldedSyncTime(Date date);

	public abstract NetworkBook loadIssue(String issueId);
	public abstract NetworkPublication loadPublication(int publicationId);
	public abstract boolean isIssuePurchased(int userId, String issueId);
	public abstract boolean isIssueHolded(int userId, String issueId);
	public abstract boolean hasIssue(String issueId);
	public abstract boolean hasPublication(int publicationId);

	/**
	 * Returns the stored row's id.
	 */
	public abstract long storeBookmark(NetworkBookmark bookmark);
	public abstract void removeBookmark(long id);
	public abstract List<NetworkBookmark> loadAllBookmarks();
	public abstract NetworkBookmark loadBookmark(long id);
	public abstract NetworkBookmark loadBookmarkByLocalId(long localId);
	public abstract void removeAllBookmarks();
}
