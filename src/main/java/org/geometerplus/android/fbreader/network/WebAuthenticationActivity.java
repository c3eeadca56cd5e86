/*
 * Activity that shows account pages for one network link, named by an intent extra, as fragments
 * in a single container. In dialog mode it keeps an AuthorizeFragmentRunnable in
 * saveStateRunnable; otherwise it opens with a ListPage whose clicks go through showPage to the
 * page of the clicked item's type. On resume, until AuthSessionManager is initialized, a static
 * AuthManager is started or reattached; after that, onLibraryLoaded resolves the link and runs an
 * AuthCheckRunnable through UIUtil.runWithMessage. A static map holds callers'
 * after-authentication runnables, keyed by hash code, from start until the activity stops.
 */
package org.geometerplus.android.fbreader.network;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.geometerplus.android.fbreader.network.auth.ListPage;
import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.library.CrashHandler;

public class WebAuthenticationActivity
	extends FragmentActivity
	implements AdapterView.OnItemClickListener, AuthListener, NetworkUpdateListener {

	/**
	 * Intent extra with the hash code under which start filed the caller's runnable in
	 * pendingRunnables.
	 */
	private static final String EXTRA_RUNNABLE_HASH = "runnableHash";

	private final ZLResource resource = ZLResource.resource("networkAccount");
	
	/**
	 * Static, so it outlives one activity instance: later instances reattach to it in onResume
	 * instead of starting another.
	 */
	private static AuthManager authManager;

	Runnable afterAuthRunnable;
	Runnable saveStateRunnable;
	ArrayList items = new ArrayList(10);
	ArrayList visibleItems = new ArrayList();
	Map fragments = new HashMap(10);
	NetworkContext link;

	private String linkName;
	
	/**
	 * Keyed by hashCode(), so two runnables with equal hash codes share one entry and the later
	 * one replaces the earlier.
	 */
	static HashMap pendingRunnables = new HashMap();

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		final Intent intent = getIntent();
		linkName = intent.getStringExtra("org.geometerplus.android.fbreader.network.LinkName");
		if (linkName == null) {
			throw new RuntimeException("INetworkLink name was not specified");
		}

		setContentView(R.layout.web_activity);

		// In dialog mode the work is held in saveStateRunnable; otherwise a ListPage becomes the
		// first entry of items. A recreated activity gets its list fragment back from the saved
		// state, so it is added only the first time.
		if (intent.getBooleanExtra("showAsDialog", false)) {
			saveStateRunnable = new AuthorizeFragmentRunnable(this, intent);
		} else {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			ListPage list = new ListPage();
			items.add(list);
			if (savedInstanceState == null) {
				trans.add(R.id.container_layout, list, "list_fragment");
				trans.commit();
			}
		}

		// The CookieSyncManager instance must exist before onResume calls
		// getInstance().startSync().
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
	}

	@Override
	protected void onDestroy() {
		// Detaches only while the session is uninitialized, the case in which onResume attached
		// this activity to the manager.
		if (!AuthSessionManager.getInstance().isInitialized() && authManager != null)
			authManager.attach(null, null);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AuthSessionManager.getInstance().addListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Once state is saved, this replaces any dialog-mode runnable set in onCreate with one
		// that finishes the activity.
		saveStateRunnable = new FinishActivityRunnable(this);
	}

	@Override
	protected void onStop() {
		AuthSessionManager.getInstance().removeListener(this);
		// Removes the caller's runnable that start stored for this intent; with no extra, the key
		// 0 is removed.
		pendingRunnables.remove(getIntent().getIntExtra(EXTRA_RUNNABLE_HASH, 0));
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Before initialization, only the first instance creates and starts the manager, and later
		// ones just reattach; after it, both callbacks are called directly.
		if (!AuthSessionManager.getInstance().isInitialized()) {
	    	if (authManager == null) {
	    		authManager = new AuthManager(this, this);
	    		authManager.start();
	    	} else
	    		authManager.attach(this, this);
		} else {
			onLibraryLoaded();
			onInitialized();
		}

		CookieSyncManager.getInstance().startSync();
	}
	@Override
	public void onPause() {
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
	}

	@Override
	public void onLibraryLoaded() {
		// Acts only while no link is set yet; if the library has no link under linkName, the
		// activity finishes.
		if (link == null) {
			final NetworkContext lnk = NetworkLibrary.getInstance().getLink(linkName);
			if (lnk == null) {
				finish();
			} else
				UIUtil.runWithMessage("authentication",
						   new AuthCheckRunnable(this, lnk),
						   this);
		}
	}

	/**
	 * Does nothing if no fragment is registered for pageId or it is already shown; every switch is
	 * pushed on the back stack.
	 */
	public void showPage(FragmentType pageId) {
		FragmentManager manager = getSupportFragmentManager();
		Fragment curFragment = manager.findFragmentById(R.id.container_layout);
		Fragment fragment = (Fragment) fragments.get(pageId);
		if (fragment != null && curFragment != fragment) {
			if (pageId == FragmentType.List) {
				int nCount = manager.getBackStackEntryCount();
				// popBackStack is asynchronous, so each call queues one pop; nCount is read once,
				// before any pop runs.
				for (int i = 0; i < nCount; ++i)
					manager.popBackStack();
			}
			FragmentTransaction trans = manager.beginTransaction();
			trans.replace(R.id.container_layout, fragment);
			trans.addToBackStack(null);
			trans.commit();
		}
	}


	@Override
	public void onInitialized() {
	}

	/**
	 * A ZLNetworkException leaves authorized false, so the pages update as if signed out. Each
	 * page's update result decides whether it goes into visibleItems, and only a shown ListPage
	 * backed by a BaseAdapter is told to redraw.
	 */
	public void refreshItems() {
		if (link == null)
			return;
		boolean authorized = false;
		try {
			authorized = link.getAuthenticationManager().isAuthorised(false);
		} catch (ZLNetworkException ignored) {}

		visibleItems.clear();
		for (PageFragment item : (ArrayList<PageFragment>) items)
			if (item.update(authorized))
				visibleItems.add(item);

		Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.container_layout);
		if (curFragment instanceof ListPage) {
			ListAdapter adapter= ((ListPage) curFragment).getListAdapter();
			if (adapter instanceof BaseAdapter)
				((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	/**
	 * afterAuth is not sent in the intent; only its hash code is, and the runnable stays in the
	 * static map until the started activity stops.
	 */
	public static void start(Context context, NetworkContext link, Runnable afterAuth) {
		final Intent intent = new Intent(context, WebAuthenticationActivity.class);
		intent.putExtra("showAsDialog", true);
		intent.putExtra("org.geometerplus.android.fbreader.network.LinkName", link.getSiteName());
		if (afterAuth != null) {
			intent.putExtra(EXTRA_RUNNABLE_HASH, afterAuth.hashCode());
			pendingRunnables.put(afterAuth.hashCode(), afterAuth);
		}
		context.startActivity(intent);
	}

	public ListAdapter createAdapter() {
		return new WebAccountListAdapter(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's items must be PageFragment instances; the click shows the fragment
		// registered for the item's type.
		final PageFragment item = (PageFragment) parent.getItemAtPosition(position);
		showPage(item.getType());
	}

	public ParkLink getAuthLink() {
		// Returns null while no link is set; a link that is not a ParkLink throws
		// ClassCastException.
		return (ParkLink) link;
	}

	public Runnable getAfterAuthRunnable() {
		return afterAuthRunnable;
	}

	/**
	 * Each page type maps to its own sub-resource of networkAccount; a type with no case, such as
	 * List, gets the networkAccount resource itself.
	 */
	public ZLResource getPageResource(FragmentType pageId) {
		ZLResource pageRes = resource;
		switch (pageId) {
			case Authorize:
				pageRes = resource.getResource("authorization");
				break;
			case Register:
				pageRes = resource.getResource("registration");
				break;
			case Payment:
				pageRes = resource.getResource("payment");
				break;
			case Promo:
				pageRes = resource.getResource("promo");
				break;
			case AboutMe:
				pageRes = resource.getResource("about_me");
				break;
			case PaymentList:
				pageRes = resource.getResource("payment_history");
				break;
			case AuthParams:
				pageRes = resource.getResource("auth_settings");
				break;
			case ChangePass:
				pageRes = resource.getResource("change_pass");
				break;
			case Help:
				pageRes = resource.getResource("about_application");
				break;
			case LogOut:
				pageRes = resource.getResource("logout");
				break;
		}
		return pageRes;
	}
}
