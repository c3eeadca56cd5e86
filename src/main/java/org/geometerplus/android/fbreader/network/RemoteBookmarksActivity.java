/*
 * Shows the user's remote bookmarks as a browsable tree and keeps them in step with a server
 * reached through the ParkLink taken from NetworkLibrary. On resume, if the link's tree reports an
 * authorised user, synchronizeTask runs under a progress message; otherwise the local caches are
 * cleared and web authentication is started once. Sync is split into steps that helper objects
 * built with this activity can call: collectUnsynced, synchronizeBookmarks, loadRemoteBookmarks
 * (ids, then details in batches of 20) and mergeBookmarks, with rebuildList turning the local
 * store into currentItem. The static downloadBook and openBook fetch and open the issue behind a
 * bookmark.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.library.BooksDatabase;
import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BookLibrary;
import org.geometerplus.fbreader.library.BookmarkStore;
import org.geometerplus.fbreader.library.ParkIssueInfo;
import org.geometerplus.fbreader.library.LibraryBook;
import org.geometerplus.fbreader.network.AuthInfo;
import org.geometerplus.fbreader.network.BookStorage;
import org.geometerplus.fbreader.network.NetworkBook;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.NetworkBookmark;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.fbreader.network.NetworkManager;
import org.geometerplus.fbreader.network.NetworkPublication;
import org.geometerplus.fbreader.network.SyncStatus;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.fbreader.network.sources.periodicals.PeriodicalReleaseItem;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.json.JsonArray;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.options.ZLIntegerOption;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.library.CrashHandler;

/**
 * Implements NetworkItem so it can sit as a tab, giving getTabTitle a title that names the group
 * being browsed.
 */
public class RemoteBookmarksActivity extends ListActivity implements NetworkItem {

	/**
	 * When true, onResume tries a full sync (or authentication) instead of only rebuilding the
	 * list from local data; reloadBookmarks and the reload menu set it.
	 */
	boolean needsReload = true;
	/**
	 * Keeps onResume from launching web authentication more than once; onCreate resets it for each
	 * new activity instance.
	 */
	private boolean authStarted = false;
	final ZLResource resource = ZLResource.resource("networkLibrary");
	/**
	 * Persisted sort style, 0 by date or 1 by issue as offered in showSortDialog, handed to
	 * BookTreeBuilder in rebuildList.
	 */
	final ZLIntegerOption sortingOption = new ZLIntegerOption("network", "NetworkBookmarksActivity", 0);
	/**
	 * Last user id seen on the link's tree; onCreate stores it and reloadBookmarks rewrites it
	 * only when it changed.
	 */
	private final ZLIntegerOption userIdOption = new ZLIntegerOption("network", "bookmarksUser", 0);

	/**
	 * Shared sync runnable, always run through UIUtil.runWithMessage so the user sees a progress
	 * message.
	 */
	final Runnable synchronizeTask = new SyncTask(this);
	ParkLink parketovskaLinka = (ParkLink) NetworkLibrary.getInstance().getLink("park.ru");
	
	/**
	 * Menu ids that onOptionsItemSelected switches on, so each must stay a distinct constant.
	 */
	private final int itemIdNone = 0;
	private final int itemIdCatalogStyle = 1;							// ID zobrazovací styl katalogu
	private final int itemIdReload = 2;									// ID -	aktualizovat seznam katalogu
	private final int itemIdAccount = 3;								// ID -	otevřít napojení

	/**
	 * Raw list of BookDescriptor entries, cleared and refilled by rebuildList before it builds the
	 * tree.
	 */
	private List bookmarkItems = new LinkedList();

	/**
	 * Node whose children the list shows and onContextItemSelected indexes by position; replaced
	 * by rebuildList and showItem, and walked up by the back key.
	 */
	NetworkTreeItem currentItem = new NetworkTreeItem();

	@Override
	public CharSequence getTabTitle() {
		// Inside a BookmarkGroup the title becomes the bookmarks label, then " / ", then the group
		// name; elsewhere it is the label alone.
		String title = resource.getResource("bookmarks").getValue();
		if (currentItem instanceof BookmarkGroup) {
			title += " / " + ((BookmarkGroup)currentItem).getName();
		}
		return title;
	}

	/**
	 * Bookmarks cannot be searched, so the pattern is ignored.
	 */
	@Override
	public void search(String pattern) {
	}

	@Override
	public boolean isLoading() {
		return false;
	}
	
	/**
	 * Re-entry flag for synchronizeBookmarks, read and written only while holding lock.
	 */
	private Boolean synchronizing = false;
	private final Object lock = new Object();
	/**
	 * Static, so it is shared by every caller of downloadBook and allows only one download request
	 * at a time.
	 */
	static boolean downloadInProgress = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The link is looked up again here, after the activity exists, replacing the value from
		// field initialisation.
		parketovskaLinka = (ParkLink) NetworkLibrary.getInstance().getLink("park.ru");
	    
		// Registered under the class name; onDestroy clears the same key with null, so both
		// strings must match.
		AuthSessionManager.getInstance().setActivity("org.geometerplus.android.fbreader.network.RemoteBookmarksActivity", this);
		// Replaces the default handler for every thread in the process, not only this activity's.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		// A database is created only when getInstance returns null, so an existing one is reused.
		if (BooksDatabase.getInstance() == null) {
			new BooksDatabase(this, "NETWORK_BOOKMARKS");
		}
        
		userIdOption.setValue(parketovskaLinka.getTree().getUserId());
		authStarted = false;

		// The controller gets the list view; its instance is not stored on this activity.
		new BookmarkListController(this, getListView());
	}

	@Override
	protected void onDestroy() {
		AuthSessionManager.getInstance().setActivity("org.geometerplus.android.fbreader.network.RemoteBookmarksActivity", null);
		super.onDestroy();
	}

	/**
	 * Forces the next onResume to sync, records a changed user id, and rebuilds the list at once
	 * on the calling thread.
	 */
	public void reloadBookmarks() {
		needsReload = true;
		int userId = parketovskaLinka.getTree().getUserId();
		if (userIdOption.getValue() != userId) {
			userIdOption.setValue(userId);
		}

		updateBookmarks(false);
	}

	/**
	 * Used when no user is authorised, so another account's books and bookmarks do not stay
	 * listed.
	 */
	private void clearCaches() {
		BookLibrary.getInstance().clear();
		NetworkManager.getInstance().removeAllBookmarks();
	}
	
	/**
	 * Skips DELETED bookmarks; each remaining one becomes a LocalBookmarkEntry when a library book
	 * resolves, or a BookmarkOpenAction that can still fetch the issue.
	 */
	final void rebuildList() {
		bookmarkItems.clear();
		for (NetworkBookmark b : NetworkManager.getInstance().loadAllBookmarks()) {
			if (b.status != SyncStatus.DELETED) {
				BookDescriptor item;
				// A bookmark with libraryBookId -1 whose library book now resolves is saved before
				// being wrapped, so the stored record is written again.
				if (b.libraryBookId == -1 || b.getLibraryBook() == null) {
					LibraryBook lb = b.getLibraryBook();
					if (lb != null) {
						b.save();
						item = new LocalBookmarkEntry(this, lb);
					} else {
						item = new BookmarkOpenAction(this, b);
					}
				} else {
					item = new LocalBookmarkEntry(this, b.getLibraryBook());
				}
				bookmarkItems.add(item);
			}
		}

		// The whole tree is rebuilt, so any group the user had opened is replaced by the new root.
		currentItem = new BookTreeBuilder(bookmarkItems, sortingOption.getValue());
	}

	/**
	 * Clears caches only when the tree answers that nobody is authorised; a network error while
	 * asking leaves them intact. asyncMode chooses between a progress message and running on the
	 * caller's thread.
	 */
	void updateBookmarks(boolean asyncMode) {
		try {
			if (!parketovskaLinka.getTree().isAuthorised(false)) {
				clearCaches();
			}
		} catch (ZLNetworkException e) {
		}

		// The returned list is unused here; what matters is that each unsynced bookmark gets
		// saved.
		collectUnsynced();
		Runnable listRunnable = new BookmarkListBuilder(this);
		if (asyncMode) {
			UIUtil.runWithMessage("buildingBookmarksList", listRunnable, this);
		} else {
			listRunnable.run();
		}
	}
	
	/**
	 * Only bookmarks with libraryBookId above 0 are checked; those with 0 or -1 are never touched.
	 */
	final void markOrphanedDeleted() {
		for (NetworkBookmark b : NetworkManager.getInstance().loadAllBookmarks()) {
			// A bookmark linked to a library book that no longer exists is deleted (on the server too
			// once uploaded). If the remote delete does not succeed, it is saved locally as DELETED.
			if (b.libraryBookId > 0 && b.getLibraryBook() == null) {
				if (!b.delete(parketovskaLinka)) {
					b.save();
				}
			}
		}
	}
	
	/**
	 * For every book in BookmarkStore, reuses the stored bookmark with the book's id as local id
	 * or makes a new one from the book; each one not SYNCHRONISED is saved and returned.
	 */
	final List collectUnsynced() {
		NetworkManager networkManager = NetworkManager.getInstance();
		List<LibraryBook> books = BookmarkStore.getInstance().getBookmarks();
		List<NetworkBookmark> bookmarks = new LinkedList<NetworkBookmark>();
		for (LibraryBook lb : books) {
			NetworkBookmark b = networkManager.loadBookmarkByLocalId(lb.getId());
			if (b == null) {
				b = new NetworkBookmark(lb);
			}
			if (b.status != SyncStatus.SYNCHRONISED) {
				bookmarks.add(b);
				b.save();
			}
		}

		return bookmarks;
	}

	/**
	 * A second caller that arrives while a sync runs returns at once without waiting or syncing.
	 * Only NEW and UPDATED bookmarks are sent; a ZLNetworkException stops the loop and propagates,
	 * while finally still clears the flag.
	 */
	void synchronizeBookmarks(List<NetworkBookmark> bookmarks) throws ZLNetworkException {
		synchronized(lock) {
			if (synchronizing) {
				return;
			}
			
			synchronizing = true;
		}
		try {
			for (NetworkBookmark b : bookmarks) {
				if (b.status == SyncStatus.NEW || b.status == SyncStatus.UPDATED) {
					b.synchronise(parketovskaLinka);
				}
			}
		} finally {
			synchronized(lock) {
				synchronizing = false;
			}
		}
	}

	/**
	 * Reconciles the local store with remoteBookmarks keyed by remoteId, and removes matched
	 * entries from that map as it goes.
	 */
	void mergeBookmarks(Map<Long, NetworkBookmark> remoteBookmarks) {

		NetworkManager networkManager = NetworkManager.getInstance();
		List<NetworkBookmark> updateBooks = new LinkedList<NetworkBookmark>();
		List<NetworkBookmark> localBookmarks = networkManager.loadAllBookmarks();
		for (NetworkBookmark localB : localBookmarks) {
			NetworkBookmark remoteB = remoteBookmarks.get(localB.remoteId);
			// A local bookmark the server no longer lists is removed with its library book, unless
			// it is NEW and so not uploaded yet.
			if (remoteB == null) {
				if (localB.status != SyncStatus.NEW) {
					if (localB.libraryBookId > 0) {
						LibraryBook lb = localB.getLibraryBook();
						if (lb != null) {
							lb.delete();
						}
					}
					networkManager.removeBookmark(localB.localId);
				}
				continue;
			}
			// Changed when shift, version or non-null remote text differs. With a map from
			// loadRemoteBookmarks a known id maps to the local object itself, so all three compare
			// equal and nothing is rewritten.
			boolean bookChanged = remoteB.shift != localB.shift;
			if (remoteB.text != null) {
				bookChanged |= !remoteB.text.equals(localB.text);
			}

			bookChanged |= remoteB.version != localB.version;
			if (bookChanged) {
				if (localB.libraryBookId > 0) {
					localB.getLibraryBook().delete();
				}
				// The remote copy takes over the local id, so saving it replaces the local record.
				remoteB.localId = localB.localId;
				remoteB.updateDate = new Date();
				// Both branches call getLibraryBook and then save; version -1 bookmarks do it at
				// once, others after both loops.
				if (remoteB.version == -1) {
					remoteB.getLibraryBook();
					remoteB.save();
				} else {
					updateBooks.add(remoteB);
				}
			}
			// Dropping matched ids leaves only bookmarks that exist on the server alone for the
			// next loop.
			remoteBookmarks.remove(localB.remoteId);
		}
		// Server-only bookmarks are stored as SYNCHRONISED, since they already exist remotely.
		for (NetworkBookmark b : remoteBookmarks.values()) {
			b.status = SyncStatus.SYNCHRONISED;

			if (b.version == -1) {
				b.getLibraryBook();
				b.save();
			} else {
				updateBooks.add(b);
			}
		}

		for (NetworkBookmark b : updateBooks) {
			b.getLibraryBook();
			b.save();
		}
	}

	/**
	 * Indexes local bookmarks by remoteId, then asks the server for the user's bookmark id list.
	 * Known ids reuse the local object; unknown ids get details through loadBookmarkInfo. A
	 * response without a Result array and a numeric TotalFound yields an empty map.
	 */
	final Map<Long, NetworkBookmark> loadRemoteBookmarks() throws ZLNetworkException {
		final Map<Long, NetworkBookmark> remoteBookmarks = new HashMap<Long, NetworkBookmark>();
		Map<Long, NetworkBookmark> localBookmarks = new HashMap<Long, NetworkBookmark>();
		// Get list of local bookmarks
		for (NetworkBookmark b : NetworkManager.getInstance().loadAllBookmarks()) {
			localBookmarks.put(b.remoteId, b);
		}
		
		// Get bookmark ids
		SoapRequest request = new SoapRequest(parketovskaLinka, 
									(new ParkRequestBuilder("ParkReaderGetUserBookMarksList"))
									.addParameter("SessionID", parketovskaLinka.getTree().getSessionId())
									.toString());
		ApiResponse response = request.loadPublication();
		
		ArrayList ids = new ArrayList();
		
		if (response instanceof JsonObject) {
			JsonString resultKey = new JsonString("Result");
			JsonString totalKey = new JsonString("TotalFound");
			
			ApiResponse bookmarks = ((JsonObject)response).get(resultKey);
			ApiResponse total = ((JsonObject)response).get(totalKey);
			
			if (bookmarks instanceof JsonArray && total instanceof JsonNumber) {
				for (ApiResponse entry : (JsonArray)bookmarks) {
					if (entry instanceof JsonNumber) {
						// Widening to long makes containsKey box a Long, the map's key type; a
						// boxed Integer would never match.
						long id = ((JsonNumber)entry).intValue();
						if (localBookmarks.containsKey(id)) {
							remoteBookmarks.put(id, localBookmarks.get(id));
						} else {
							ids.add(((JsonNumber)entry).getValue());
						}
					}
				}					
			}
		}
		
		// Fetches details 20 ids per request: 45 unknown ids take requests of 20, 20 and 5.
		// removeAll drops every copy of each batched value, so a repeated id is fetched once.
		while (ids.size() > 0) {
			List subList = new ArrayList(ids.subList(0, Math.min(20, ids.size())));
			ids.removeAll(subList);
			remoteBookmarks.putAll(loadBookmarkInfo(subList));
			Log.i("park", "Bookamrks info loaded");
		}
		
		return remoteBookmarks;		
	}

	/**
	 * Sends one request for a batch of ids; the response object maps each numeric bookmark id to
	 * an object of fields. Returns new bookmarks with status NEW and local id -1.
	 */
	private Map<Long, NetworkBookmark> loadBookmarkInfo(List ids) throws ZLNetworkException {
		Map<Long, NetworkBookmark> result = new HashMap<Long, NetworkBookmark>(ids.size());
		SoapRequest request = new SoapRequest(parketovskaLinka, 
									(new ParkRequestBuilder("ParkReaderGetBookMarkInfo"))
									.addParameter("SessionID", parketovskaLinka.getTree().getSessionId())
									.addParameter("BookMarkID", ids)
									.toString());
		ApiResponse response = request.loadPublication();
		
		if (response instanceof JsonObject) {
			JsonObject responseObject = (JsonObject)response;
			JsonString createDateKey = new JsonString("CreateDate");
			JsonString sourceNameKey = new JsonString("SourceName");
			JsonString sourceIdKey = new JsonString("SourceID");
			JsonString releaseGuidKey = new JsonString("ReleaseGUID");
			JsonString shiftKey = new JsonString("BookMarkShift");
			JsonString pageNumKey = new JsonString("BookMarkPageNum");
			JsonString releaseNumKey = new JsonString("ReleaseNum");
			JsonString citationKey = new JsonString("BookMarkCitation");
			JsonString commentKey = new JsonString("BookMarkComment");
			JsonString publishDateKey = new JsonString("PublishDate");
			JsonString autoKey = new JsonString("IsAutoBookMark");
			
			for (ApiResponse key : responseObject.keySet()) {
				ApiResponse info = responseObject.get(key);
				if (key instanceof JsonNumber && info instanceof JsonObject) {
					JsonObject infoObject = (JsonObject)info;
					ApiResponse auto = infoObject.get(autoKey);
					// Bookmarks flagged with IsAutoBookMark equal to 1 are skipped.
					if(auto instanceof JsonNumber && ((JsonNumber)auto).intValue() == 1) {
						continue;
					}
					ApiResponse createDate = infoObject.get(createDateKey);
					ApiResponse sourceId = infoObject.get(sourceIdKey);
					ApiResponse sourceName = infoObject.get(sourceNameKey);
					ApiResponse releaseGuid = infoObject.get(releaseGuidKey);
					ApiResponse releaseNum = infoObject.get(releaseNumKey);	
					
					ApiResponse citation = infoObject.get(citationKey);
					ApiResponse comment = infoObject.get(commentKey);
					ApiResponse publishDate = infoObject.get(publishDateKey);
					ApiResponse chapter = infoObject.get(shiftKey);			
					ApiResponse page = infoObject.get(pageNumKey);			
					
					int bookmarkId = ((JsonNumber)key).intValue();
					
					SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
					Date creationDate;
					try {
						// CreateDate must be in yyyy-MM-dd form; a value that does not parse skips
						// the whole entry.
						creationDate = dateFormatter.parse(((JsonString)createDate).getValue());
					} catch (ParseException e) {
						continue;
					}
					// Optional fields get defaults: -1 for a missing shift or page number, an
					// empty string for a missing citation or comment.
					int shift = -1;
					if (chapter instanceof JsonNumber) {
						shift = ((JsonNumber)chapter).intValue();
					}
					int pageNumber = -1;
					if (page instanceof JsonNumber) {
						pageNumber = ((JsonNumber)page).intValue();
					}
					String citationStr = "";
					if (citation instanceof JsonString) {
						citationStr = ((JsonString)citation).getValue();
					}
					String commentStr = "";
					if (comment instanceof JsonString) {
						commentStr = ((JsonString)comment).getValue();
					}
					// SourceID, ReleaseGUID, ReleaseNum, SourceName and PublishDate are cast
					// directly and treated as required, unlike the optional fields above.
					result.put((long)bookmarkId, new NetworkBookmark(
											-1L,
											bookmarkId, 
											((JsonNumber)sourceId).intValue(), 
											-1L, 
											((JsonString)releaseGuid).getValue(), 
											((JsonString)releaseNum).getValue(),
											((JsonString)sourceName).getValue(), 
											citationStr, 
											creationDate, 
											new Date(),
											shift /*shift*/, 
											SyncStatus.NEW, 
											((JsonString)publishDate).getValue(),
											commentStr, 
											"", 
											pageNumber /*page*/));
				}
			}			
		}
		
		return result;
	}
	
	/**
	 * Uses the bookmark's version as the page number, takes the first article id listed on that
	 * page of the release, and returns the ArticleTitle under the first key of the article-info
	 * response. Returns an empty string when there are no articles or the response is not an
	 * object.
	 */
	String fetchArticleTitle(NetworkBookmark bookmark) throws ZLNetworkException {
		String result = "";

		ApiResponse articles = fetchReleasePageArticles(bookmark.releaseGuid, bookmark.version);
		if (articles instanceof JsonArray) {
			if (((JsonArray)articles).size() > 0) {			
				JsonString docId = (JsonString) ((JsonArray)articles).get(0);
				SoapRequest request = new SoapRequest(parketovskaLinka, 
						(new ParkRequestBuilder("ParkReaderGetArticleInfo"))
						.addParameter("DocID", docId.getValue())
						.toString());
				ApiResponse response = request.loadPublication();
				
				if (response instanceof JsonObject) {
					Iterator<ApiResponse> iter = ((JsonObject)response).keySet().iterator();
					if (iter.hasNext()) {
						ApiResponse docGUID = iter.next();
						JsonString titleKey = new JsonString("ArticleTitle");
						JsonObject articleInfo = (JsonObject) ((JsonObject)response).get(docGUID);
						result = (((JsonString)articleInfo.get(titleKey)).getValue());
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Prefers the issue and publication NetworkManager already holds; otherwise builds
	 * placeholders from the bookmark's fields, with -1 and empty strings for what it cannot know.
	 */
	PeriodicalReleaseItem createPresentation(NetworkBookmark b) {
		NetworkManager manager = NetworkManager.getInstance();
		NetworkBook book = manager.loadIssue(b.releaseGuid);
		if (book == null) {
			book = new NetworkBook(b.releaseGuid, (int)b.sourceId, b.issueNumber, b.bookTitle, "", null);
		}
		NetworkPublication source = manager.loadPublication((int)b.sourceId);
		if (source == null) {
			source = new NetworkPublication((int)b.sourceId, -1, b.title, true);
		}
		// Kept, so that the issue it downloads is known (NetworkBookmark(LibraryBook) looks it up).
		manager.keepIssue(source, book);
		
		// The held flag is looked up for the current user id on the link's tree.
		return new PeriodicalReleaseItem(parketovskaLinka, source.title, source.description, true, 
										manager.isIssueHolded(parketovskaLinka.getTree().getUserId(), b.releaseGuid), 
										book);
	}
	
	/**
	 * Asks for the articles on one page of a release; the raw response is returned for the caller
	 * to check.
	 */
	private ApiResponse fetchReleasePageArticles(String releaseGuid, int pageNumber) throws ZLNetworkException {
		SoapRequest request = new SoapRequest(parketovskaLinka, 
				(new ParkRequestBuilder("ParkReaderGetReleasePageArticles"))
				.addParameter("SessionID", parketovskaLinka.getTree().getSessionId())
				.addParameter("ReleaseGUID", releaseGuid)
				.addParameter("PageNum", pageNumber)
				.toString());
		return request.loadPublication();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (needsReload) {
			try {
				// isAuthorised(true) is passed here, unlike the false passed in updateBookmarks.
				if (parketovskaLinka.getTree().isAuthorised(true)) {
					UIUtil.runWithMessage("synchronizingBookmarks", synchronizeTask, this);
				} else {
					clearCaches();
					if (!authStarted) {
						WebAuthenticationActivity.start(this, parketovskaLinka, new AuthCallback(this));
						authStarted = true;
					}
				}
			} catch (ZLNetworkException e) {
				// If checking authorisation fails on the network, the list is still rebuilt from
				// local data under a progress message.
				updateBookmarks(true);
			}
		} else {
			updateBookmarks(true);
		}
		
		// Inside a LauncherActivity tab host, the host's title is refreshed to match getTabTitle.
		Activity parent = getParent();
		if (parent instanceof LauncherActivity) {
			((LauncherActivity)parent).updateTitle(this);
		}

	}

	/**
	 * invalidateViews redraws rows already on screen and requestLayout re-measures the list after
	 * currentItem or its children change.
	 */
	final void refreshView() {
		getListView().invalidateViews();
		getListView().requestLayout();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position indexes currentItem's children, so the list must show exactly those
		// children in order.
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		NetworkTreeItem treeItem = currentItem.getChildren().get(position);
		boolean status = true;
		switch (item.getItemId()) {
			// Context menu ids: 0 opens the item; 1 deletes a book item and redraws the list.
			case 0:
				showItem(treeItem);
				break;
			case 1:
				// Deleting a book item removes its book, then updates the item and redraws; other
				// items fall through to the default handling.
				if (treeItem instanceof BookTreeItem) {	
					((BookTreeItem)treeItem).getBook().delete();
					treeItem.update();
					refreshView();
				} else {
					status = super.onContextItemSelected(item);
				}
				break;
			default:
				status = super.onContextItemSelected(item);
		}
		return status;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 makes a held back key climb one level only; at the root there is no
		// parent and default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			NetworkTreeItem item = (NetworkTreeItem)currentItem.parent;
			if (item != null) {
				showItem(item);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	void showItem(NetworkTreeItem treeItem) {
		// Selecting a book item opens the bookmark instead of navigating into it.
		if (treeItem instanceof BookTreeItem) {	
			((BookTreeItem)treeItem).getBook().open();
		} else {
			// The title is reset to the plain bookmarks label, not the group form that getTabTitle
			// builds.
			currentItem = treeItem;
			setTitle(resource.getResource("bookmarks").getValue());
			refreshView();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		addMenuItem(menu, itemIdAccount, "account", R.drawable.ic_menu_account);			// логин
		addMenuItem(menu, itemIdCatalogStyle, "catalogStyle", R.drawable.ic_menu_view);		// отображение катаолога	(ЗАКЛАДКИ)
		addMenuItem(menu, itemIdReload, "reload", R.drawable.ic_menu_refresh);				// обновить каталог
			
		return true;
	}

	private MenuItem addMenuItem(Menu menu, int itemId, String resourceKey, int iconId) {
		final ZLResource menuResource = resource.getResource("menu");
		final String label = menuResource.getResource(resourceKey).getValue();
		return menu.add(0, itemId, 0, label).setIcon(iconId);
	}
	
	/**
	 * Reload syncs when authorised; otherwise it sets the flags and starts authentication without
	 * a callback, so the next onResume performs the sync. A network error while checking still
	 * attempts the sync.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;
		
		switch (item.getItemId()) {
			case itemIdCatalogStyle:
				showSortDialog();
				break;
			case itemIdAccount:
				startActivity(
						(new Intent(this, WebAuthenticationActivity.class))
						.putExtra("org.geometerplus.android.fbreader.network.LinkName", "park.ru")
						);				
				break;
			case itemIdReload:
				try {
					if (parketovskaLinka.getTree().isAuthorised(true)) {
						UIUtil.runWithMessage("synchronizingBookmarks", synchronizeTask, this);
					} else {
						authStarted = true;
						needsReload = true;
						WebAuthenticationActivity.start(this, parketovskaLinka, null);
					}
				} catch (ZLNetworkException e) {
					UIUtil.runWithMessage("synchronizingBookmarks", synchronizeTask, this);
				}
				break;
			default:
				status = super.onOptionsItemSelected(item);
		}
		
		return status;
	}
	
	/**
	 * Offers two sort styles with ids 0 (date) and 1 (issue); the checked item is the index of the
	 * current option value, or -1, so none is checked, if the option holds anything else.
	 */
	private void showSortDialog() {
		final ZLResource dialogResource = ZLResource.resource("dialog");
		final ZLResource resource = dialogResource.getResource("bookmarkSortingDialog");
		final ZLResource buttonResource = dialogResource.getResource("button");
		final String[] styles = {
			(resource.getResource("sortingByDate")).getValue(),
			(resource.getResource("sortingByIssue")).getValue(),
		};
		final int[] styleIds = {0, 1};
		// Guards the fixed count of 2 that the loop below and the dialog depend on.
		if ((styles.length != 2)|| (styleIds.length != 2)) {
			throw new RuntimeException("ERROR: Number of styles differs from SORTING_NUMBER value.");
		}
		final int currentStyle = sortingOption.getValue();
		int currentIndex = -1;
		for (int i = 0; i < 2; ++i) {
			if (currentStyle == styleIds[i]) {
				currentIndex = i;
				break;
			}
		}
		// The positive button is labelled cancel and only closes; choosing a style is handled by
		// SortOptionListener.
		new AlertDialog.Builder(this)
			.setTitle(resource.getResource("title").getValue())
			.setSingleChoiceItems(styles, currentIndex, new SortOptionListener(this, styleIds))
			.setPositiveButton(buttonResource.getResource("cancel").getValue(), null)
			.create().show();
	}
	
	
	/**
	 * Requests a demo (link type 3) or full (type 1) download of the issue through
	 * BookDownloaderService, showing a non-cancelable progress dialog. A call made while another
	 * download is in progress returns at once.
	 */
	static void downloadBook(Activity activity, NetworkBookItem book, boolean demo, NetworkBookmark bookmark) {
			
		if (downloadInProgress) {
			return;
		}
		
		downloadInProgress = true;
		// The book must also be an AuthInfo or this cast throws.
		AuthInfo info = (AuthInfo)book;
		// Select what type of book to get - demo or full
		int type = 1;
		if (demo) {
			type = 3;
		}

		BookStorage reference = book.getLink(type);

		// Without a link of the chosen type the flag is reset and a permission error is shown.
		if (reference == null) {
			downloadInProgress = false;
			UIUtil.showErrorMessage(activity, "permissionDenied");
			return;
		}

		String sslCertificate = null;
		// Stays -1 for demos and for authentication managers of other types; a full download from
		// a ParkReaderAuthenticationManager uses its user id value instead.
		int xorBase = -1;

		if (book.link.getAuthenticationManager() != null) {
			NetworkAuthenticationManager mgr = book.link.getAuthenticationManager();
			sslCertificate = mgr.sslCertificate;

			if (!demo && mgr instanceof ParkReaderAuthenticationManager) {
				xorBase = ((ParkReaderAuthenticationManager)mgr).getUserIdValue();
			}
		}
		

		final String targetCategory = demo ? "demo" : "issue";
		StringBuilder msgText = (new StringBuilder()).append(info.title).append(" ").append(info.issueNumber).append("/").append(info.issueDate);
		String fileUrl = reference.url;
		LayoutInflater inflater = activity.getLayoutInflater();
		final View layout = inflater.inflate(R.layout.download_progress_layout, null);
		
		final AlertDialog progressDialog = (new AlertDialog.Builder(activity))
		.setView(layout)
		.setCancelable(false)
		.create();

		ZLResource res = ZLResource.resource("dialog").getResource("downloadingFileBox");
		final TextView titleView = (TextView)layout.findViewById(R.id.progress_title);
		// The title fills %s in the category message with the title, issue number and issue date,
		// such as a title, a space, then number/date.
		titleView.setText(res.getResource("message:" + targetCategory).getValue().replace("%s", msgText));
		final String fileSizeText = res.getResource("fileSizeText").getValue();
		
		final ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progress);
		final TextView percentView = (TextView)layout.findViewById(R.id.progress_percent);
		final TextView numberView = (TextView)layout.findViewById(R.id.progress_number);

		// Register download progress listener
		BookmarkDownloadProgressListener dlProgressListener = new BookmarkDownloadProgressListener(fileUrl, progressDialog, progressBar, percentView, numberView,
											fileSizeText,
											layout,
											activity,
											book,
											demo,
											bookmark);


		// The progress listener is registered under the book's id before the service is started.
		AuthSessionManager.getInstance().submit(info.id, dlProgressListener);
		
		Intent downloadService = (new Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl), activity.getApplicationContext(), BookDownloaderService.class))
		.putExtra("org.geometerplus.android.fbreader.network.BookFormat", reference.format)
		.putExtra("org.geometerplus.android.fbreader.network.ReferenceType", type)
		.putExtra("org.geometerplus.android.fbreader.network.CleanURL", reference.getCleanUrl())
		.putExtra("org.geometerplus.android.fbreader.network.Title", book.title)
		.putExtra("org.geometerplus.android.fbreader.network.SSLCertificate", sslCertificate)
		.putExtra("org.geometerplus.android.fbreader.network.TargetCategoryKey", targetCategory)
		.putExtra("org.geometerplus.android.fbreader.network.ShowNotifications", false)
		.putExtra("org.geometerplus.android.fbreader.network.XorBase", xorBase)
		.putExtra("org.geometerplus.android.fbreader.network.ParkIssueInfoKey", new ParkIssueInfo(info.id, info.title, info.issueNumber, info.issueDate))
		.putExtra("org.geometerplus.android.fbreader.network.RedownloadIfFileExists", true);

		activity.startService(downloadService);
	}
	
	/**
	 * Resolves the local file (the stored path for a full copy, the type 3 link's path for a demo)
	 * and returns silently when there is none. The reader starts only if the bookmark resolves to
	 * a library book.
	 */
	public static void openBook(Activity activity, NetworkBookItem book, boolean demo, NetworkBookmark bookmark) {
		String fileName = null;
		if (!demo) {
			fileName = book.getLocalPath();
		} else {
			BookStorage reference = book.getLink(3);
				if (reference != null) {
					fileName = reference.getFilePath(3);
				}
			}

		if (fileName == null) {
			return;
		}

		int xorBase = -1;
		NetworkAuthenticationManager mgr = book.link.getAuthenticationManager();

		// A null manager fails the instanceof test, so xorBase stays -1.
		if (!demo && mgr instanceof ParkReaderAuthenticationManager) {
			xorBase = ((ParkReaderAuthenticationManager)mgr).getUserIdValue();
		}
		
		if (book instanceof PeriodicalReleaseItem) {
			NetworkBook b = ((PeriodicalReleaseItem)book).publication;
			// Issue info is attached only when the library has no book id for this issue yet,
			// keyed by the id of the Book read from the file with the same xorBase.
			long id = BookLibrary.getInstance().getBookId(b.id);
			if (id == -1) {
				ParkIssueInfo issueInfo = new ParkIssueInfo(b.id, book.title, b.number, b.publishDate);
				BookLibrary.getInstance().setIssueInfo(Book.getByFile(ZLFile.createFileByPath(fileName), xorBase).getId(), issueInfo);
			}
			
			(new AnalyticsTracker()).sendRead(demo, b.id);
		}		
		
		// The library book is resolved before save, and its id is what the reader receives as the
		// bookmark to open at.
		LibraryBook libraryBook = bookmark.getLibraryBook();
		bookmark.save();

		if (libraryBook != null) {
			libraryBook.markAsOpened();
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(fileName)), activity.getApplicationContext(), FBReader.class);
			// CLEAR_TOP reuses a running reader, closing activities above it, instead of stacking
			// another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("org.geometerplus.zlibrary.ui.android.library.XorBase", xorBase);
			intent.putExtra("org.geometerplus.zlibrary.ui.android.library.Bookmark", libraryBook.getId());
			activity.startActivity(intent);
		}
	}

}
