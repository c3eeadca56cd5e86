/*
 * Maps the state of issues in an authenticated network catalog to numbered actions, builds menus
 * and leaf views from those actions, and runs the one the user picks. collectActions,
 * getBookAction and getArchiveActions turn the book and demo state codes from ItemViewUtils into
 * ActionItem codes. runAction and runBookAction dispatch those codes to catalog loading,
 * downloads, opening in FBReader, deletion, purchase and hold handling. Downloads register a
 * progress listener with the AuthSessionManager singleton under the issue id and then start
 * BookDownloaderService. fillLeafView must run before updateInfoViews, because the latter looks up
 * the views the former stored in the shared map.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BookLibrary;
import org.geometerplus.fbreader.library.ParkIssueInfo;
import org.geometerplus.fbreader.network.AuthInfo;
import org.geometerplus.fbreader.network.ArticleInfo;
import org.geometerplus.fbreader.network.ArticleItem;
import org.geometerplus.fbreader.network.BookStorage;
import org.geometerplus.fbreader.network.CurrencyUtils;
import org.geometerplus.fbreader.network.NetworkBook;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkTreeItem;
import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.fbreader.network.sources.periodicals.PeriodicalReleaseItem;
import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * Класс-диспатчер действий над объектами сетевого каталога.
 */
public class NetworkTreeActions extends BaseTreeActions implements ItemActionProvider {

	/**
	 * Article titles longer than this are cut to their first 120 characters. fillLeafView and
	 * updateInfoViews must cut in the same way so that both build identical "contents:" map keys.
	 */
	private final int maxTitleLength = 120;
	/**
	 * Shared by every instance and read only by startDownloadWithDialog, so at most one dialog
	 * download can be in progress across the whole process.
	 */
	static boolean downloadActive = false;
	
	@Override
	public boolean canHandle(NetworkTreeItem item) {
		// Only authenticated catalog nodes are handled. loadCatalog and runAction's case 0 cast
		// the tree item to AuthenticatedCatalog on that basis.
		return item instanceof AuthenticatedCatalog;
	}

	@Override
	public boolean prepareMenu(Menu menu, NetworkTreeItem item) {
		// No options menu is offered for these items; the actions appear only through the context
		// menu and the leaf views.
		return false;
	}

	@Override
	public void buildContextMenu (Activity activity, ContextMenu menu, NetworkTreeItem item) {
		menu.setHeaderTitle(item.getTitle());
		List<ActionItem> list = new LinkedList<ActionItem>();
		// The activity must be a NetworkTreeActivity, since its downloader connection is needed to
		// read the download state of the issue. The list order from collectActions becomes the
		// order of the menu items.
		collectActions(item.getItem(), ((NetworkTreeActivity)activity).downloaderConnection, list);
		for (ActionItem action : list) {
			// Actions that carry an argument, such as the price in "buyIssue", go through the
			// overload that fills that argument into the menu text.
			if (action.argument == null) {
				addMenuItem(menu, action.code, action.resourceKey);
			} else {
				addMenuItem(menu, action.code, action.resourceKey, action.argument);
			}
		}
	}
	
	@Override
	public int getActionCount(NetworkTreeActivity treeActivity, NetworkTreeItem item) {
		// Reports zero actions, so action lists are built elsewhere, by collectActions for the
		// context menu.
		return 0;
	}

	@Override
	public String getActionTitle(NetworkTreeItem item, int actionId) {
		return null;
	}

	@Override
	public boolean populateMenu(NetworkTreeActivity treeActivity, Menu menu, NetworkTreeItem item) {
		return false;
	}
	
	/**
	 * Обрабаатывает событие нажатия на элемент дерева сетевого каталога.
	 * Возвращает true, если событие было обработано, false - в противоположном 
	 * случае и дальнейшую обработку необходимо продолжить.
	 * 
	 * Действие 0 - раскрытие каталога.
	 */
	@Override
	public boolean onActionSelected(NetworkTreeActivity treeActivity, NetworkTreeItem item, int position) {
		boolean processed = true;
		
		// Position 0 always means opening the catalog. The cast inside loadCatalog therefore
		// requires that the item really is an AuthenticatedCatalog.
		if (position == 0) {
			loadCatalog(treeActivity, (AuthenticatedCatalog)item);
		} else {
			// Any other position is treated as a book action code and passed to runAction. That
			// method may report false when no case handles the code.
			processed = runAction(treeActivity, item, position);
		}
		
		return processed;
	}
	
	private void loadCatalog(NetworkTreeActivity treeActivity, AuthenticatedCatalog tree) {
		String catalogKey = tree.getUniqueKey().id;
		// The unique key serves as the session key in AuthSessionManager, so without it there is
		// nothing to submit the load under.
		if (catalogKey == null) {
			throw new RuntimeException("Catalog tree has null unique key. That's impossible!!!");
		}
		
		// This check must come before the NetworkTreeRunnable is built, because its constructor
		// casts the activity to NetworkCatalogActivity. A wrong activity type would otherwise fail
		// there with a ClassCastException.
		if (!(treeActivity instanceof NetworkCatalogActivity)) {
			throw new RuntimeException("NetworkCatalogTree action has been initiated NOT from NetworkCatalogActivity");
		}
		
		NetworkTreeRunnable runTree = new NetworkTreeRunnable(this, treeActivity, tree);
		
		DownloadRunnable runTask = new DownloadRunnable(
				this, 
				tree, 
				runTree, 
				catalogKey, 
				treeActivity
			);
		
		// The tree runnable and the download task are handed to the session manager together under
		// the catalog key. The manager then decides when each of them runs.
		AuthSessionManager.getInstance().submit(catalogKey, runTree, runTask);
	}
	
	private static void refreshCatalog(
			Activity context, 
			AuthenticatedCatalog tree
		) {

		String catalogKey = tree.getUniqueKey().id;
		if (catalogKey == null) {
			throw new RuntimeException("Catalog tree has null unique key. That's impossible!!!");
		}
		
		// A refresh is skipped while a session for this catalog is still active. This avoids
		// clearing articles that a running load is filling.
		if (!AuthSessionManager.getInstance().isActive(catalogKey)) {
			// The cached article list and tree cache are cleared first, so the reload starts from
			// an empty catalog and not from stale entries.
			tree.item.articles.clear();
			
			tree.clearCache();
			// All pending sessions are cancelled before the new login starts, so an earlier task
			// cannot finish afterwards and act on the cleared tree.
			AuthSessionManager.getInstance().cancelAll();

			CatalogReloadTask reloadCatalog = new CatalogReloadTask(tree, catalogKey);

			// Авторизуем каталог и по завершении авторизации обновляем его
			AuthSessionManager.getInstance().startLoading(
					context, 
					null, 
					catalogKey, 
					new LoginResultListener(reloadCatalog, tree, false)
			);
		}
	}
	
	/**
	 * Определяет возможность выполнения действий над объектом типа NetworkBookItem.
	 */
	@Override
	public boolean canHandleBook(NetworkItem book) {
		// Only AuthInfo items are accepted. getBookAction and collectActions also cast the same
		// object to NetworkBookItem, so a caller must pass an object that is both types.
		return book instanceof AuthInfo;
	}
	
	@Override
	public ActionItem getBookAction(NetworkItem book, BookServiceConnection serviceConnection) {
		NetworkBookItem bookItem = (NetworkBookItem)book;
		ActionItem action = null;
		// Both states are read up front, but demoState matters only when bookState is none of 1, 2
		// or 3.
		int bookState = ItemViewUtils.getBookState(bookItem, serviceConnection);
		int demoState = ItemViewUtils.getDemoState(bookItem, serviceConnection);
		switch (bookState) {
		case 1: // издание загружено
			action = new ActionItem(3, "read");
			break;
		case 2: // издание загружается
			// Code -1 matches no case in runAction or runBookAction, so choosing it is reported as
			// not processed.
			action = new ActionItem(-1, "alreadyDownloadingIssue");
			break;
		case 3: // издание не загружено
			// Code 11 leads runBookAction to the dialog download with openAfterDownload set. Code
			// 12 is the demo variant of the same path.
			action = new ActionItem(11, "downloadAndReadPark");
			break;
		default: // Попоробуем определить по статусу демо-версии
			// If demoState is also outside 1 to 3, no action is chosen and null is returned.
			// updateInfoViews then makes the header and article views non-clickable.
			switch (demoState) {
			case 1:
				action = new ActionItem(4, "readDemo");
				break;
			case 2:
				action = new ActionItem(-1, "alreadyDownloadingDemo");
				break;
			case 3:
				action = new ActionItem(12, "downloadAndReadDemo");
				break;
			}
		}
		
		return action;
	}

	@Override
	public void collectActions(NetworkItem book, BookServiceConnection serviceConnection, List<ActionItem> actions) {
		// Holding is offered only when the issue is neither downloaded, downloading nor
		// downloadable (states 1 to 3 clear this flag).
		boolean canHold = true;
		NetworkBookItem bookItem = (NetworkBookItem)book;
		BookStorage link = null;
		int id;
		switch (ItemViewUtils.getBookState(bookItem, serviceConnection)) {
		case 1:
			actions.add(new ActionItem(3, "readPark"));
			canHold = false;
			id = -1;
			break;
		case 2:
			canHold = false;
			id = -1;
			break;
		case 3:
			actions.add(new ActionItem(1, "downloadPark"));
			actions.add(new ActionItem(11, "downloadAndReadPark"));
			canHold = false;
			id = -1;
			break;
		case 4:
			// State 4 offers purchase through code 7 using link type 5. State 5 offers purchase
			// through a web page with code 8 and link type 6, the same link that openBookUrl
			// opens.
			link = bookItem.getLink(5);
			id = 7;
			break;
		case 5:
			link = bookItem.getLink(6);
			id = 8;
			break;
		default:
			id = -1;
			break;
		}
		
		// A buy item is added only if the state chose a buy code and the book actually has that
		// link. The link object is cast to CurrencyUtils to read its price, which becomes the menu
		// argument.
		if ((id != -1) && (link != null)) {
			String price = ((CurrencyUtils)link).price;
			actions.add(new ActionItem(id, "buyIssue", price));
		}

		/*
		 * Проверяем наличие возможности зарезервировать издание.
		 */
		NetworkAuthenticationManager manager = bookItem.link.getAuthenticationManager();
		if (manager != null) {
			
			// The remove branch is also reached whenever canHold is false. For example, a
			// downloaded issue (state 1) that the manager can remove yields [readPark (3),
			// removeFromHolded (10)].
			if (
					canHold &&
					manager.canAddBookmark(bookItem)
				) {
				actions.add(new ActionItem(9, "hold"));
			} else if (
					manager.canRemoveItem(bookItem)
				) {
				actions.add(new ActionItem(10, "removeFromHolded"));
			}
		}
	} 
	
	/**
	 * Создаём набор действий для каждого издания в архиве.
	 */
	public List getArchiveActions(NetworkItem book, BookServiceConnection serviceConnection) {
		NetworkBookItem bookItem = (NetworkBookItem)book;
		int bookState = ItemViewUtils.getBookState(bookItem, serviceConnection);
		
		List<ActionItem> items = new LinkedList<ActionItem>();
		// The default label comes first but only catches states other than 1 and 3, which give an
		// empty list. State 1 gives delete (code 5) and read (code 3); state 3 gives download
		// (code 1) and download-and-read (code 11).
		switch (bookState) {
		default:
			break;
		case 1:
			items.add(new ActionItem(5, "toParkArchive"));
			items.add(new ActionItem(3, "readPark"));
			break;
		case 3:
			items.add(new ActionItem(1, "downloadPark"));
			items.add(new ActionItem(11, "downloadAndReadPark"));
			break;
		}
		
		return items;
	}
	

	/**
	 * Выполняет выбранное действие над книжным объектом дерева.
	 */
	@Override
	public boolean runAction(Activity activity, NetworkTreeItem item, int actionType) {
		// The tree item's payload is cast before the switch, so even code 0 requires that payload
		// to be a NetworkBookItem.
		NetworkBookItem bookItem = (NetworkBookItem)item.getItem();
		boolean processed = true;
		
		switch (actionType) {
		default:
			// Действия загрузки и открытия издания
			processed = runBookAction(activity, bookItem, actionType, null);
			break;
		case 0: // раскрытие издания (его содержания)
			// Code 0 opens the issue's contents as a catalog, so the tree item must also be an
			// AuthenticatedCatalog.
			loadCatalog((NetworkTreeActivity)activity, (AuthenticatedCatalog)item);
			break;
		case 6: // удаление демо-версии
			confirmDelete(activity, bookItem, true);
			break;
		case 5: // удаление издания
			confirmDelete(activity, bookItem, false);
			break;
		case 7: // покупка издания
			openAuthenticated(activity, item, bookItem);
			break;
		case 8: // покупка через страницу
			openBookUrl(activity, bookItem);
			break;
		case 9: // резервирование издания
			authenticateAndRun(activity, item, bookItem);
			break;
		case 10: // снятие резервирования
			authenticateAndRefresh(activity, item, bookItem);
			processed = runBookAction(activity, bookItem, actionType, null);
			break;
		}
		
		return processed;
	}
	
	/*
	 * Осуществление действий с изданиями: загрузка данных и открытие
	 * уже полученного файла.
	 */
	boolean runBookAction(Activity activity, NetworkBookItem bookItem, int actionType, String target) {
		boolean processed = true;
		
		AuthInfo item = (AuthInfo)bookItem;
		/*
		 * Блокирование выполнения нескольких книжных действий одновременно. 
		 */
		if (AuthSessionManager.getInstance().isBusy(item.id)) {
			return false;
		} 

		switch (actionType) {
		default:
			processed = false;
			break;
		case 2:
			// Code 2 is a plain demo download and code 1 is a plain full download. Both run in the
			// background with a notification and do not open the book afterwards.
			startDownload(activity, bookItem, true, target, false);
			break;
		case 1:
			startDownload(activity, bookItem, false, target, false);
			break;
		case 11:			
			// Codes 11 and 12 use the dialog variant and set openAfterDownload, so the listener
			// can open the book once the download is complete.
			startDownloadWithDialog(activity, bookItem, false, target, true);
			break;
		case 12:			
			startDownloadWithDialog(activity, bookItem, true, target, true);
			break;
		case 4:
			// Code 4 opens the demo and code 3 opens the full issue, both from files already on
			// the device.
			openBook(activity, bookItem, true, target);
			break;
		case 3:
			openBook(activity, bookItem, false, target);
			break;
		}
		
		return processed;
	}
	
	/*
	 * Загрузка медиафайла с сервера
	 */
	static void startDownload(
			Activity 			activity, 
			final NetworkBookItem bookItem, 
			final boolean 		isDemo,
			final String 		tocItem, 
			final boolean       openAfterDownload
		) {
		
		NetworkAuthenticationManager authManager = bookItem.link.getAuthenticationManager();
		if (authManager != null) {
			boolean loggedIn = false;
			try {
				// login(true) is called before any download. A network error offers a retry
				// through ReloadBookRunnable, and a failed login shows the authentication box; in
				// both cases nothing is downloaded.
				loggedIn = bookItem.link.getAuthenticationManager().login(true);
			} catch (ZLNetworkException e) {
				UIUtil.showErrorDialog(
						activity,
						e.getMessage(),
						e.getCode(),
						new ReloadBookRunnable(
								activity, 
								bookItem, 
								isDemo, 
								tocItem, 
								openAfterDownload
							)
					);
				return;
			}
	
			if (!loggedIn) {
				UIUtil.showBox(
						activity, 
						"needAuthenticationBox",
						new OpenAuthenticationRunnable(activity)
					);
				return;
			}
		}

		AuthInfo item = (AuthInfo)bookItem;
		// The busy check is repeated here because startDownload is static and can be reached
		// without going through runBookAction.
		if (AuthSessionManager.getInstance().isBusy(item.id)) {
			return;
		} 
		
		// Demo copies use link type 3 and full issues use type 1. createReadIntent looks up demo
		// files under the same type 3. If the book has no such link, the method does nothing
		// further.
		int referenceType  = isDemo ? 3 : 1;
		BookStorage bookStorage = bookItem.getLink(referenceType);
		if (bookStorage != null) {
			// A value of -1 is passed unless this is a full issue and the manager is a
			// ParkReaderAuthenticationManager, in which case the user id value is sent instead.
			// createReadIntent chooses the same value, so download and reading agree.
			int xorBase = -1;
			String sslCertName = null;
			if (bookItem.link.getAuthenticationManager() != null) {
				NetworkAuthenticationManager manager = bookItem.link.getAuthenticationManager();
				sslCertName = manager.name;
				if (!isDemo && manager instanceof ParkReaderAuthenticationManager) {
					xorBase = ((ParkReaderAuthenticationManager)manager).getUserIdValue();
				}
			}

			final String targetCategory = isDemo ? "demo" : "issue";
			// The label is the title, a space, the issue number, a slash and the issue date. It is
			// used both by the progress listener and by the start message.
			StringBuilder messageArgBuilder = new StringBuilder()
					.append(item.title)
					.append(" ")
					.append(item.issueNumber)
					.append("/")
					.append(item.issueDate);

			final String url = bookStorage.url;
			final RemoteViews views = new RemoteViews(activity.getPackageName(), R.layout.download_bg_progress_layout);
			// The PendingIntent wraps an empty Intent, so tapping the notification opens no
			// particular screen.
			PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(), 0);
			
			Notification notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			// FLAG_ONGOING_EVENT keeps the progress notification from being swiped away while the
			// download runs. The listener receives the notification, its id and the manager so it
			// can update the notification later.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.contentView = views;
			notification.contentIntent = pendingIntent;

			// The id mixes the notification's identity hash with the hash of the current time.
			// This keeps parallel downloads from sharing a notification slot.
			int notificationId = notification.hashCode() ^ new Long(System.currentTimeMillis()).hashCode();
			
			final NotificationManager notificationManager = (NotificationManager)activity.getSystemService(BookDownloaderService.NOTIFICATION_SERVICE);
		    notificationManager.notify(notificationId, notification);

	        ZLResource downloadingFileBox = 
				ZLResource
					.resource("dialog")
					.getResource("downloadingFileBox");

			DownloadProgressListener listener = new DownloadProgressListener(
	        		url, 
	        		views, 
	        		messageArgBuilder,
	        		notificationManager, 
	        		notificationId, 
	        		notification, 
	        		activity, 
	        		bookItem, 
	        		isDemo, 
	        		tocItem, 
	        		openAfterDownload, 
	        		item
		        );
			// The listener is registered under the issue id before the service starts. This same
			// registration is what the isBusy checks above see for later requests.
			AuthSessionManager.getInstance().submit(item.id, listener);
			
			Intent service = new Intent(
					Intent.ACTION_VIEW, 
					Uri.parse(url), 
					activity.getApplicationContext(), 
					BookDownloaderService.class
				)
				.putExtra("org.geometerplus.android.fbreader.network.BookFormat", bookStorage.format)
				.putExtra("org.geometerplus.android.fbreader.network.ReferenceType", referenceType)
				.putExtra("org.geometerplus.android.fbreader.network.CleanURL", bookStorage.getCleanUrl())
				.putExtra("org.geometerplus.android.fbreader.network.Title", bookItem.title)
				.putExtra("org.geometerplus.android.fbreader.network.SSLCertificate", sslCertName)
				.putExtra("org.geometerplus.android.fbreader.network.TargetCategoryKey", targetCategory)
				.putExtra("org.geometerplus.android.fbreader.network.ShowNotifications", false)
				.putExtra("org.geometerplus.android.fbreader.network.XorBase", xorBase)
				.putExtra(
						"org.geometerplus.android.fbreader.network.ParkIssueInfoKey",
						new ParkIssueInfo(
								item.id,
								item.title, 
								item.issueNumber, 
								item.issueDate
							)
					);
				// Старт загрузки.
			activity.startService(service);
			
			// The text comes from the "message:issue" or "message:demo" resource, with "%s"
			// replaced by the title, number and date label.
			UIUtil.showMessage(
				activity, 
				downloadingFileBox
					.getResource("message:" + targetCategory)
					.getValue()
						.replace("%s", messageArgBuilder)
			);
		}
	}

	/*
	 * Загрузка медиафайла с сервера с отображением диалога прогресса
	 */
	static void startDownloadWithDialog(
			Activity 			activity, 
			final NetworkBookItem bookItem, 
			final boolean 		isDemo,
			final String 		tocItem, 
			final boolean       openAfterDownload
		) {
		
		NetworkAuthenticationManager authManager = bookItem.link.getAuthenticationManager();
		if (authManager != null) {
			boolean loggedIn = false;
			try {
				// Login failures are handled as in startDownload, but the retry and authentication
				// runnables are the dialog variants, so a retry comes back to this method.
				loggedIn = bookItem.link.getAuthenticationManager().login(true);
			} catch (ZLNetworkException e) {
				UIUtil.showErrorDialog(
						activity,
						e.getMessage(),
						e.getCode(),
						new ReloadBookDialogRunnable(
								activity, 
								bookItem, 
								isDemo, 
								tocItem, 
								openAfterDownload
							)
					);
				return;
			}
	
			if (!loggedIn) {
				UIUtil.showBox(
						activity, 
						"needAuthenticationBox",
						new OpenAuthenticationDialogRunnable(activity)
					);
				return;
			}
		}

		// This static flag allows only one dialog download to start. It is checked after login, so
		// authentication prompts still appear. It is set only once a link exists, as the
		// listener's finish clears it.
		if (downloadActive) {
			return;
		} 
		
		AuthInfo item = (AuthInfo)bookItem;
		
		int referenceType  = isDemo ? 3 : 1;
		BookStorage bookStorage = bookItem.getLink(referenceType);
		if (bookStorage != null) {
			// The flag is raised only after a download link has been found. A book without the
			// link therefore never blocks later dialog downloads.
			downloadActive = true;
			int xorBase = -1;
			String sslCertName = null;
			if (bookItem.link.getAuthenticationManager() != null) {
				NetworkAuthenticationManager manager = bookItem.link.getAuthenticationManager();
				sslCertName = manager.name;
				if (!isDemo && manager instanceof ParkReaderAuthenticationManager) {
					xorBase = ((ParkReaderAuthenticationManager)manager).getUserIdValue();
				}
			}

			final String targetCategory = isDemo ? "demo" : "issue";
			StringBuilder messageArgBuilder = new StringBuilder()
					.append(item.title)
					.append(" ")
					.append(item.issueNumber)
					.append("/")
					.append(item.issueDate);
			final String url = bookStorage.url;

			View layout = activity
				.getLayoutInflater()
				.inflate(R.layout.download_progress_layout, null);
			
		    // The dialog cannot be cancelled with the back key. It is only created here and passed
		    // to DialogProgressListener together with the progress bar and text views it updates.
		    AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setCancelable(false)
                .create();
		    

	        ZLResource downloadingFileBox = 
				ZLResource
					.resource("dialog")
					.getResource("downloadingFileBox");
			
			((TextView)layout.findViewById(R.id.progress_title)).setText(
				downloadingFileBox
					.getResource("message:" + targetCategory)
					.getValue()
						.replace("%s", messageArgBuilder)
			);
			
			// This text is handed to the listener, which fills in the file size shown in the
			// progress_number view.
			String fileSizeText = downloadingFileBox
					.getResource("fileSizeText")
					.getValue();
			
			ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progress);
			TextView textProgress = (TextView)layout.findViewById(R.id.progress_percent);
			TextView textFileSize = (TextView)layout.findViewById(R.id.progress_number);

			DialogProgressListener listener = new DialogProgressListener(
	        		url, 
	        		dialog, 
	        		progressBar,
	        		textProgress,
	        		textFileSize,
	        		fileSizeText,
	        		layout,
	        		activity, 
	        		bookItem, 
	        		isDemo, 
	        		tocItem, 
	        		openAfterDownload, 
	        		item
		        );
			// The listener is registered under the issue id before the service starts, as in
			// startDownload.
			AuthSessionManager.getInstance().submit(item.id, listener);
			
			Intent service = new Intent(
					Intent.ACTION_VIEW, 
					Uri.parse(url), 
					activity.getApplicationContext(), 
					BookDownloaderService.class
				)
				.putExtra("org.geometerplus.android.fbreader.network.BookFormat", bookStorage.format)
				.putExtra("org.geometerplus.android.fbreader.network.ReferenceType", referenceType)
				.putExtra("org.geometerplus.android.fbreader.network.CleanURL", bookStorage.getCleanUrl())
				.putExtra("org.geometerplus.android.fbreader.network.Title", bookItem.title)
				.putExtra("org.geometerplus.android.fbreader.network.SSLCertificate", sslCertName)
				.putExtra("org.geometerplus.android.fbreader.network.TargetCategoryKey", targetCategory)
				.putExtra("org.geometerplus.android.fbreader.network.ShowNotifications", false)
				.putExtra("org.geometerplus.android.fbreader.network.XorBase", xorBase)
				.putExtra(
						"org.geometerplus.android.fbreader.network.ParkIssueInfoKey",
						new ParkIssueInfo(
								item.id,
								item.title, 
								item.issueNumber, 
								item.issueDate
							)
					);
				// Старт загрузки.
			activity.startService(service);
		}
	}

	/*
	 * Непосредственно выполняет открытие файла книги.
	 */
	static void openBook(Activity activity, NetworkBookItem bookItem, boolean isDemo, String tocItem) {
		Intent intent = createReadIntent(activity, bookItem, isDemo, tocItem);
		// When no local file is found, createReadIntent returns null and nothing is opened.
		if (null != intent) {
			activity.startActivity(intent);
		}
	}
	
	static Intent createReadIntent(Activity activity, NetworkBookItem bookItem, boolean isDemo, String tocItem) {
		Intent intent = null;
		
		String filePath = null;
		if (!isDemo) {
			// A full issue is read from the book's local path. A demo is read from the file path
			// stored for link type 3, and if that link is missing no intent is built.
			filePath = bookItem.getLocalPath();
		} else {
			BookStorage storage = bookItem.getLink(3);
			if (storage != null) {
				filePath = storage.getFilePath(3);
			}
		}
		if (null != filePath) {
			int xorBase = -1;
		    NetworkAuthenticationManager manager = bookItem.link.getAuthenticationManager();
		    if (!isDemo && manager instanceof ParkReaderAuthenticationManager) {
		    	xorBase = ((ParkReaderAuthenticationManager)manager).getUserIdValue();
			}
		    
			// Items that are not PeriodicalReleaseItem get an empty issue id.
			String issueId = "";
			if (bookItem instanceof PeriodicalReleaseItem) {
		    	NetworkBook book = ((PeriodicalReleaseItem)bookItem).publication;
		    	
		    	issueId = book.id;
		    	// A publication id that the library does not know yet (-1) is registered now. The
		    	// book is looked up from the file with the same xorBase so that the right entry
		    	// gets the issue info.
		    	if (BookLibrary.getInstance().getBookId(book.id) == -1) {
			    	ParkIssueInfo info = new ParkIssueInfo(
			    			book.id, 
							bookItem.title, 
							book.number, 
							book.publishDate
					    );
			    
			    	BookLibrary.getInstance().setIssueInfo(
				    		Book.getByFile(ZLFile.createFileByPath(filePath), xorBase).getId(),
			    			info
			    		);
		    	}
		    }
		    
		    boolean holded = false;
		    // The hold-mode flag can only be known from the root catalog activity; from any other
		    // activity false is passed.
		    if (activity instanceof NetworkCatalogRootActivity) {
		    	holded = ((NetworkCatalogRootActivity)activity).isHoldedMode();
		    }
		    
			intent = 
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(filePath)), activity.getApplicationContext(), FBReader.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.putExtra("org.geometerplus.zlibrary.ui.android.library.TOCItemName", tocItem)
					.putExtra("org.geometerplus.zlibrary.ui.android.library.XorBase", xorBase)
					.putExtra("org.geometerplus.zlibrary.ui.android.library.Holded", holded)
					.putExtra("org.geometerplus.zlibrary.ui.android.library.Demo", isDemo)
			    	.putExtra("org.geometerplus.zlibrary.ui.android.library.IssueId", issueId);
		}
		
		return intent;
	}
	
	private static void confirmDelete(Activity activity, final NetworkBookItem book, final boolean isDemo) {
        ZLResource dialogResource = ZLResource.resource("dialog");
        ZLResource buttonResource = dialogResource.getResource("button");
		ZLResource deleteIssueBox = dialogResource.getResource("deleteIssueBox");

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(book.title)
                .setMessage(deleteIssueBox.getResource("message").getValue())
                .setIcon(0)
                .setPositiveButton(
                		buttonResource.getResource("yes").getValue(), 
                		new DeleteBookClickListener(isDemo, book)
                	)
                .setNegativeButton(
                		buttonResource.getResource("no").getValue(), 
                		null
                	)
                .create();

        dialog.show();
    }

	static void openAuthenticated(Activity context, NetworkTreeItem item, final NetworkBookItem book) {
		final NetworkAuthenticationManager manager = book.link.getAuthenticationManager();	
		// Without an authentication manager a purchase cannot be made, so the action is silently
		// ignored.
		if (manager == null) {
			return;
		}

        ZLResource dialogResource = ZLResource.resource("dialog");
        ZLResource buttonResource = dialogResource.getResource("button");
        
        // The click listener is wrapped by PurchaseConfirmRunnable, so the purchase runs only
        // after the confirmation step that the runnable shows.
        PurchaseClickListener clickListener = new PurchaseClickListener(
        		manager,
        		book,
        		dialogResource,
        		context,
        		buttonResource,
        		item
        	);
        	
        final Runnable run = new PurchaseConfirmRunnable(
        		manager,
        		book,
        		dialogResource,
        		context,
        		buttonResource,
        		clickListener
        	);
        
		boolean loggedIn = false;
		try {
			// A network error is swallowed and treated like a failed login, which sends the user
			// to web authentication with the purchase runnable as the continuation.
			loggedIn = manager.login(true);
		} catch (ZLNetworkException e) {
		}

		if (loggedIn) {
			run.run();
		} else {
			final Activity activity = context;
			WebAuthenticationActivity.start(activity, book.link, run);
		}
	}

	private static void openBookUrl(Activity context, final NetworkBookItem book) {
		BookStorage storage = book.getLink(6);
		if (storage != null) {
			// Link type 6 is the same purchase page that collectActions offers as code 8 for state
			// 5. Without that link nothing happens.
			RefillLinks.openUrl(context, storage.url);
		}
	}

	static void authenticateAndRun(Activity context, NetworkTreeItem item, final NetworkBookItem book) {
		final NetworkAuthenticationManager manager = book.link.getAuthenticationManager();	
		if (manager == null) {
			return;
		}

		final Runnable run = new HoldIssueRunnable(
				manager,
				book,
				context,
				item
			);
		
		boolean loggedIn = false;
		try {
			// As with purchases, a network error counts as not logged in, and the hold is run
			// after web authentication finishes.
			loggedIn = manager.login(true);
		} catch (ZLNetworkException e) {
		}
	
		if (loggedIn) {
			run.run();
		} else {
			WebAuthenticationActivity.start(context, book.link, run);
		}		
	}

	/**
	 * This is an instance method because RemoveHoldRunnable receives this object. Unlike
	 * authenticateAndRun, there is no web-login fallback: if login fails, the hold is simply not
	 * removed.
	 */
	final void authenticateAndRefresh(Activity context, NetworkTreeItem item, final NetworkBookItem book) {
		final NetworkAuthenticationManager manager = book.link.getAuthenticationManager();	
		if (manager == null) {
			return;
		}

		final Runnable run = new RemoveHoldRunnable(
				this, 
				manager,
				book,
				context,
				item
			);
		
		boolean loggedIn = false;
		try {
			loggedIn = manager.login(true);
		} catch (ZLNetworkException e) {
		}
	
		if (loggedIn) {
			run.run();
		}		
	}

	/**
	 * Генерирует начальное состояние кампонентов.
	 */
	@Override
	public void fillLeafView(
			NetworkItem book, 
			Activity activity, 
			LinearLayout layout, 
			Map views
		) {
		
		AuthInfo issue = (AuthInfo)book;
		LayoutInflater inflater = activity.getLayoutInflater();
		
		ZLResource commonResource = ZLResource.resource("networkLeafView");
		
		{
	        // The header shows the same "title number/date" label used in the download messages.
	        // It is stored under "header" for updateInfoViews.
	        StringBuilder labelBuilder = new StringBuilder()
	        	.append(issue.title)
				.append(" ")
				.append(issue.issueNumber)
				.append("/")
				.append(issue.issueDate);
	
			TextView header = ItemViewUtils.createHeaderView(inflater, layout, labelBuilder);
			header.setGravity(Gravity.CENTER_HORIZONTAL);
			header.setBackgroundResource(R.drawable.link);
			views.put("header", header);
        }
			
		// The "contents" heading is created only when the issue has articles, so an issue without
		// articles shows just the header.
		if (!issue.articles.isEmpty()) {
			views.put("title:contents", ItemViewUtils.createTitleView(
					inflater, 
					layout, 
					commonResource.getResource("contents").getValue()
				));
		
			for (ArticleItem article : issue.articles) {
				ArticleInfo articleInfo = article.info;
				
				String title = null;
				
				// For example, a 150-character title is cut to its first 120 characters for both
				// the label and the key. Two articles whose cut titles match share one key, and
				// the later view replaces the earlier one in the map.
				if (articleInfo.title.length() > maxTitleLength) {
					title = articleInfo.title.substring(0, maxTitleLength);
				} else {
					title = articleInfo.title; 
				}

				views.put("contents:" + title, ItemViewUtils.createContentView(inflater, layout, title, articleInfo.annotations));
			}
		}
	}

	/**
	 * Привязывает обработчики событий к компонентам, сгененрированным 
	 * в методе fillLeafView(...)
	 */
	@Override
	public void updateInfoViews(
			NetworkItem book, 
			Activity activity, 
			BookServiceConnection serviceConnection, 
			Map views
		) {
		
		AuthInfo issue = (AuthInfo)book;
		// The default action decides whether the header and article views react to clicks at all.
		// A null action turns all of them off.
		ActionItem defaultAction = getBookAction(book, serviceConnection);
		
		boolean actionableIssue = (defaultAction != null);
		
		{
			TextView headerView = (TextView)views.get("header");
	
			// The header runs the default action directly through BookActionClickListener.
			headerView.setOnClickListener(
					actionableIssue ? 
							new BookActionClickListener(
									this, 
									activity, 
									issue,
									defaultAction
								) : null
				); 
	
			headerView.setFocusable(actionableIssue);
			headerView.setClickable(actionableIssue);
		}
		
		
		for (ArticleItem article : issue.articles) {
			String contentTitle = null;

			// The title is cut exactly as in fillLeafView so the "contents:" key matches the view
			// stored there.
			if (article.info.title.length() > maxTitleLength) {
				contentTitle = article.info.title.substring(0, maxTitleLength);
			} else {
				contentTitle = article.info.title; 
			}
	
			View view = (View)views.get("contents:" + contentTitle);
			// Article views get a listener that also receives the cut article title along with the
			// default action.
			view.setOnClickListener(
					actionableIssue ? 
							new BookActionWithUrlClickListener(
									this, 
									activity, 
									issue,
									defaultAction,
									contentTitle
								) : null
				); 
	
			view.setFocusable(actionableIssue);
			view.setClickable(actionableIssue);
		}
	}
}
