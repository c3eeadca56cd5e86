package org.geometerplus.android.fbreader.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkTreeItem;
import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;
import org.geometerplus.fbreader.network.tree.RootTree;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.fbreader.network.authentication.AuthenticationListener;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.options.ZLIntegerOption;

/**
 * The app's side of the network library: loads it once (AuthManager) and tells the listeners of
 * the screens when the library or the account has changed.
 */
public class AuthSessionManager implements AuthenticationListener {
	private static final AuthSessionManager ourInstance = new AuthSessionManager();

	public static AuthSessionManager getInstance() {
		return ourInstance;
	}

	/**
	 * The order of held issues (0 by title, 1 newest first).
	 */
	public final ZLIntegerOption sortOrder = new ZLIntegerOption("network", "sortOrder", 0);

	private final List<AuthListener> myListeners = new CopyOnWriteArrayList<AuthListener>();
	private volatile boolean myInitialized;

	private AuthSessionManager() {
	}

	/**
	 * Runs off the UI thread; a ZLNetworkException goes to AuthManager's error dialog.
	 */
	public void initialize(Activity activity) throws ZLNetworkException {
		NetworkLibrary.getInstance().initialize();
		ParkLink.getInstance().getAuthenticationManager().setListener(this);
		myInitialized = true;
	}

	/**
	 * The account of the link changed: its held and purchased catalogs are marked changed, so the
	 * tabs load them again for the new account, and the started screens refresh.
	 */
	public void onChanged(NetworkContext link) {
		NetworkLibrary.getInstance().refresh(link);
		new Handler(Looper.getMainLooper()).post(this::refresh);
	}

	public boolean isInitialized() {
		return myInitialized;
	}

	public void addListener(AuthListener listener) {
		myListeners.add(listener);
	}

	public void removeListener(AuthListener listener) {
		myListeners.remove(listener);
	}

	/**
	 * Calls onInitialized of every listener; on the UI thread.
	 */
	public void refresh() {
		for (AuthListener listener : myListeners) {
			listener.onInitialized();
		}
	}

	// downloads
	private final Map<String,DownloadListener> myDownloadListeners = new ConcurrentHashMap<String,DownloadListener>();

	/**
	 * Registers the listener of a book's download under the book's key; a new listener of the
	 * key replaces the old one. Every listener hears of every url and picks its own.
	 */
	public void submit(String key, DownloadListener listener) {
		myDownloadListeners.put(key, listener);
	}

	public void removeListener(DownloadListener listener) {
		myDownloadListeners.values().remove(listener);
	}

	public void onDownloadStart(String url) {
		for (DownloadListener listener : myDownloadListeners.values()) {
			listener.onStart(url);
		}
	}

	public void onDownloadProgress(String url, int downloaded, int total) {
		for (DownloadListener listener : myDownloadListeners.values()) {
			listener.onProgress(url, downloaded, total);
		}
	}

	public void onDownloadFinish(String url, String errorMessage, String errorCode) {
		for (DownloadListener listener : myDownloadListeners.values()) {
			listener.onFinish(url, errorMessage, errorCode);
		}
	}

	// bookmarks
	private final Map<String,Activity> myActivities = new ConcurrentHashMap<String,Activity>();

	/**
	 * Keeps the open screen under its key; null takes it out.
	 */
	public void setActivity(String key, Activity activity) {
		if (activity != null) {
			myActivities.put(key, activity);
		} else {
			myActivities.remove(key);
		}
	}

	// catalog
	/**
	 * The look of the catalog lists below a tab's root: 0 list, 1 one cover a row, 2 grid.
	 */
	public final ZLIntegerOption viewModeOption = new ZLIntegerOption("network", "viewMode", 0);

	private final Map<String,RootTree> myRoots = new HashMap<String,RootTree>();
	private final Map<String,NetworkTreeItem> myOpenedTrees = new HashMap<String,NetworkTreeItem>();
	private final Map<String,NetworkTask> myTasks = new ConcurrentHashMap<String,NetworkTask>();
	private final Map<String,Runnable> myWaiting = new LinkedHashMap<String,Runnable>();
	private final Set<String> myLoadedKeys = new HashSet<String>();
	private final BaseTreeActions[] myTreeActions = { new NetworkTreeActions(), new IssuesActionHandler() };
	private AuthenticatedCatalog myCurrentItem;
	public NetworkCatalogActivity getOpenedActivity(String groupKey) {
		final Activity activity = myActivities.get(groupKey);
		return activity instanceof NetworkCatalogActivity ? (NetworkCatalogActivity)activity : null;
	}

	/**
	 * Makes the tab's root for the catalog of key, unless the tab has it already.
	 */
	public void makeRoot(String groupKey, String key) {
		final RootTree root = myRoots.get(groupKey);
		if (root == null || !key.equals(root.getUniqueKey().id)) {
			final RootTree tree = new RootTree(NetworkLibrary.getInstance().getCatalogItem(key), key);
			myRoots.put(groupKey, tree);
			myOpenedTrees.put(groupKey, tree);
		}
	}

	/**
	 * The tree of the tab's path at a catalog level (0 is the root); a root whose catalog was
	 * changed by the user is loaded again.
	 */
	public NetworkTreeItem getTree(String groupKey, int level) {
		final RootTree root = myRoots.get(groupKey);
		if (root != null && NetworkLibrary.getInstance().takeChanged(root.getUniqueKey().id)) {
			root.needsReload = true;
		}
		NetworkTreeItem tree = myOpenedTrees.get(groupKey);
		while (tree != null && tree.level - 1 > level) {
			tree = tree.parent;
		}
		return tree;
	}

	/**
	 * Shows the tree in the tab's activity and keeps it as the end of the tab's path.
	 */
	public void loadTree(NetworkCatalogActivity activity, String groupKey, NetworkTreeItem tree) {
		myOpenedTrees.put(groupKey, tree);
		if (tree instanceof AuthenticatedCatalog) {
			myCurrentItem = (AuthenticatedCatalog)tree;
		}
		activity.openTree(tree);
	}

	/**
	 * The issue opened last (for NetworkLeafActivity).
	 */
	public AuthenticatedCatalog getCurrentItem() {
		return myCurrentItem;
	}

	public BaseTreeActions getTreeActions(NetworkTreeItem tree) {
		for (BaseTreeActions actions : myTreeActions) {
			if (actions.canHandle(tree)) {
				return actions;
			}
		}
		return null;
	}

	public ItemActionProvider getActionProvider(NetworkItem item) {
		final ItemActionProvider provider = (ItemActionProvider)myTreeActions[0];
		return provider.canHandleBook(item) ? provider : null;
	}

	/**
	 * True while the book of this id is being downloaded.
	 */
	public boolean isBusy(String id) {
		return myDownloadListeners.containsKey(id);
	}

	/**
	 * Runs action; once the load it starts under key has finished, runs onLoaded.
	 */
	public void submit(String key, Runnable onLoaded, Runnable action) {
		synchronized (myWaiting) {
			myWaiting.put(key, onLoaded);
		}
		action.run();
		if (!isActive(key)) {
			synchronized (myWaiting) {
				myWaiting.remove(key);
			}
		}
	}

	/**
	 * Registers the task under key and has ItemsLoadingService run it.
	 */
	public void startLoading(Activity activity, Runnable onStart, String key, NetworkTask task) {
		myTasks.put(key, task);
		synchronized (myWaiting) {
			myLoadedKeys.remove(key);
		}
		if (onStart != null) {
			onStart.run();
		}
		activity.startService(new Intent(activity.getApplicationContext(), ItemsLoadingService.class)
			.putExtra("org.geometerplus.android.fbreader.network.ItemsLoadingRunnable", key));
	}

	public NetworkTask getTask(String key) {
		return myTasks.get(key);
	}

	public boolean isActive(String key) {
		return myTasks.containsKey(key);
	}

	public void cancelAll() {
		for (NetworkTask task : myTasks.values()) {
			task.stop();
		}
	}

	/**
	 * True while loads run or runnables wait for them.
	 */
	public boolean isWaiting() {
		return !myTasks.isEmpty() || !myWaiting.isEmpty();
	}

	/**
	 * The task of key has finished.
	 */
	public void onItemLoaded(String key) {
		myTasks.remove(key);
		synchronized (myWaiting) {
			myLoadedKeys.add(key);
		}
	}

	/**
	 * Runs the runnables submitted for keys with no load running.
	 */
	public void proceed() {
		final List<Runnable> ready = new ArrayList<Runnable>();
		synchronized (myWaiting) {
			for (Iterator<Map.Entry<String,Runnable>> it = myWaiting.entrySet().iterator(); it.hasNext(); ) {
				final Map.Entry<String,Runnable> entry = it.next();
				if (!myTasks.containsKey(entry.getKey()) && myLoadedKeys.remove(entry.getKey())) {
					ready.add(entry.getValue());
					it.remove();
				}
			}
		}
		for (Runnable runnable : ready) {
			runnable.run();
		}
	}

	/**
	 * Trees are always shown as loaded (the network cache stands in for the server unseen).
	 */
	public boolean isTreeCached(String key) {
		return false;
	}

	/**
	 * Stops a load still running for the tree a search is going to fill.
	 */
	public void prepareSearch(Activity activity, String groupKey, NetworkTreeItem tree) {
		final NetworkTask task = getTask(tree.getUniqueKey().id);
		if (task != null) {
			task.stop();
		}
	}

	public void createOptionsMenu(Menu menu, NetworkTreeItem tree) {
		final BaseTreeActions actions = getTreeActions(tree);
		if (actions != null) {
			actions.prepareMenu(menu, tree);
		}
	}

	public boolean prepareOptionsMenu(Activity activity, Menu menu, NetworkTreeItem tree) {
		return tree != null;
	}

	public boolean runOptionsMenu(Activity activity, MenuItem item, NetworkTreeItem tree) {
		final BaseTreeActions actions = getTreeActions(tree);
		return actions != null && actions.runAction(activity, tree, item.getItemId());
	}
}
