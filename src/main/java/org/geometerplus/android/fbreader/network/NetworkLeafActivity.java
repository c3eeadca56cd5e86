/*
 * Shows one book item taken from AuthSessionManager's current entry: its cover, up to four action
 * buttons and extra info views, both supplied by the item's ItemActionProvider. onCreate finishes
 * at once when the manager is uninitialized or has no current item; otherwise it registers this
 * activity under the item's key and binds BookDownloaderService, whose connection the provider
 * uses for actions. While started, the activity listens to the manager. onInitialized recomputes
 * isDownloading, and refreshViews then shows the buttons and info while idle and removes them
 * while the key is busy. onDestroy unbinds and unregisters.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.image.LoadableImage;
import org.geometerplus.zlibrary.core.image.ZLImage;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.image.ImageData;
import org.geometerplus.zlibrary.ui.android.image.ImageManager;
import org.geometerplus.zlibrary.ui.android.library.CrashHandler;

public class NetworkLeafActivity extends Activity implements AuthListener
{
	org.geometerplus.fbreader.network.tree.AuthenticatedCatalog book;
	private org.geometerplus.fbreader.network.NetworkBookItem bookItem;
	private String bookKey;
	private BookServiceConnection serviceConnection;
	private View rootView;

	/**
	 * True while the manager reports the book key busy; it is set only in onInitialized.
	 */
	private boolean isDownloading;
	/**
	 * Whether buttons and info views are on screen; refreshViews flips it so each is built or
	 * removed once per change.
	 */
	private boolean infoShown;
	/**
	 * Info views filled by the provider; the LinkedHashMap keeps insertion order for layout. Null
	 * while hidden.
	 */
	private HashMap infoViews;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		org.geometerplus.zlibrary.ui.android.util.ActivityInitializer.initialize(this);

		// Must be requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		if (!AuthSessionManager.getInstance().isInitialized())
		{
			finish();
			return;
		}
		book = AuthSessionManager.getInstance().getCurrentItem();
		if (book == null)
		{
			finish();
			return;
		}
		bookItem = book.item;
		bookKey = book.getUniqueKey().id;
		// With a null key the activity is never registered, and busy checks always read false.
		if (bookKey != null)
		{
			AuthSessionManager.getInstance().setActivity(bookKey, this);
		}

		// The same connection is passed to the action provider for book actions and info.
		serviceConnection = new BookServiceConnection();
		bindService(
				new Intent(getApplicationContext(), BookDownloaderService.class),
				serviceConnection, BIND_AUTO_CREATE
		);

		setTitle(bookItem.title);
		rootView = getLayoutInflater().inflate(R.layout.network_leaf, null, false);
		setContentView(rootView);
		// The whole page opens the context menu built in onCreateContextMenu.
		rootView.setOnCreateContextMenuListener(this);

		updateCover();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The listener is registered only between onStart and onStop. onResume calls onInitialized
		// directly to pick up changes made while the activity was stopped.
		AuthSessionManager.getInstance().addListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		onInitialized();
	}

	@Override
	protected void onStop()
	{
		AuthSessionManager.getInstance().removeListener(this);
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		if (serviceConnection != null)
		{
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		if ((bookKey != null)
				&& AuthSessionManager.getInstance().isInitialized())
		{
			AuthSessionManager.getInstance().setActivity(bookKey, null);
		}
		super.onDestroy();
	}

	@Override
	public void onInitialized()
	{
		// Called by AuthSessionManager while the activity is started, and directly from onResume.
		final AuthSessionManager authManager = AuthSessionManager.getInstance();
		isDownloading =
				(bookKey != null) && authManager.isInitialized()
						&& authManager.isBusy(bookKey);
		setProgressBarIndeterminateVisibility(isDownloading);
		refreshViews();
	}

	View getRootView()
	{
		return rootView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Menu entries come from AccountRefillDialog for the book's link; a selection goes to
		// handleContextAction and always counts as handled.
		new AccountRefillDialog().populateContextMenu(this, menu, new ContextMenuItems(bookItem.link));
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		new AccountRefillDialog().handleContextAction(this, bookItem.link, menuItem.getItemId());
		return true;
	}

	private void showBookInfo()
	{
		if (infoViews == null)
		{
			// Built once; the container stays hidden until updateBookInfo makes it visible.
			infoViews = new LinkedHashMap();
			final LinearLayout layout = (LinearLayout) findViewById(R.id.network_book_info_container);
			layout.setVisibility(View.GONE);
			// Without a provider, as in updateButtons, the container stays empty.
			final ItemActionProvider actionProvider = AuthSessionManager.getInstance().getActionProvider(bookItem);
			if (actionProvider != null)
			{
				actionProvider.fillLeafView(bookItem, this, layout, infoViews);
			}
			// Views are added in the map's insertion order.
			for (Object v : infoViews.values())
			{
				layout.addView((View) v);
			}
		}
	}

	private void updateBookInfo()
	{
		final ItemActionProvider actionProvider = AuthSessionManager.getInstance().getActionProvider(bookItem);
		// With no info views or no provider, the container keeps its current visibility.
		if (infoViews != null && actionProvider != null)
		{
			actionProvider.updateInfoViews(bookItem, this, serviceConnection, infoViews);
			final LinearLayout layout = (LinearLayout) findViewById(R.id.network_book_info_container);
			layout.setVisibility(View.VISIBLE);
		}
	}

	private void hideBookInfo()
	{
		if (infoViews != null)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.network_book_info_container);
			layout.setVisibility(View.GONE);
			for (Object v : infoViews.values())
			{
				layout.removeView((View) v);
			}
			// Cleared so the next showBookInfo builds fresh views.
			infoViews = null;
		}
	}

	private final void updateCover()
	{
		final View root = findViewById(R.id.network_book_root);
		ImageView imageView = (ImageView) findViewById(R.id.network_book_cover);

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: a 1200-pixel-high screen gives maxHeight 800 and maxWidth 533, a 2:3 box.
		final int maxHeight = metrics.heightPixels * 2 / 3;
		final int maxWidth = maxHeight * 2 / 3;

		ZLImage bookCover = org.geometerplus.fbreader.network.NetworkTreeItem.createCover(bookItem, maxWidth, maxHeight);
		Bitmap bitmap = null;
		if (bookCover != null)
		{
			final ImageManager manager = ImageManager.instance();
			ImageData imageData = null;
			if (bookCover instanceof LoadableImage)
			{
				LoadableImage loadable = (LoadableImage) bookCover;
				// A loadable cover leaves imageData null, so the view is hidden here;
				// CoverLoadCallback receives the view, the root and the size limits.
				loadable.setLoadListener(new CoverLoadCallback(this, loadable, manager, maxWidth, maxHeight, imageView, root));
			}
			else
			{
				imageData = manager.getImageData(bookCover);
			}
			if (imageData != null)
			{
				bitmap = imageData.getBitmap(maxWidth, maxHeight);
			}
		}
		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
		}
		else
		{
			imageView.setVisibility(View.GONE);
		}
	}

	private final void updateButtons()
	{
		final ZLResource resource =
				ZLResource.resource("networkLibrary");

		final ItemActionProvider actionProvider =
				AuthSessionManager.getInstance().getActionProvider(bookItem);
		// Without a provider the buttons are left as they are.
		if (actionProvider == null)
		{
			return;
		}
		final ImageView imageView = (ImageView) findViewById(R.id.network_book_cover);

		final ActionItem defaultAction =
				actionProvider.getBookAction(bookItem, serviceConnection);
		boolean isClickable = defaultAction != null;
		if (bookItem instanceof org.geometerplus.fbreader.network.AuthInfo)
		{
			// For an AuthInfo item, the cover is not clickable while its id is busy.
			isClickable &= !AuthSessionManager.getInstance().isBusy(((org.geometerplus.fbreader.network.AuthInfo) bookItem).id);
		}
		imageView.setClickable(isClickable);
		imageView.setFocusable(isClickable);
		// The short-circuit on isClickable means defaultAction.code is read only when an action
		// exists; code -1 gives a clickable cover with no listener.
		imageView.setOnClickListener(
				(isClickable && (defaultAction.code != -1))
						? new CoverActionListener(this, actionProvider, defaultAction)
						: null
		);

		final int[] buttonResourceId = {
				R.id.network_book_button0,
				R.id.network_book_button1,
				R.id.network_book_button2,
				R.id.network_book_button3
		};
		final LinkedList<ActionItem> actions = new LinkedList<ActionItem>();
		actionProvider.collectActions(bookItem, serviceConnection, actions);

		// An odd count below four leaves slot 1 empty and shows the spacers. Example: three
		// actions fill buttons 0, 2 and 3; one action fills button 0; two or four actions fill the
		// slots in order.
		boolean hasGap =
				(actions.size() < buttonResourceId.length) &&
						(actions.size() % 2 == 1);
		int index = 0;
		for (ActionItem item : actions)
		{
			if (hasGap && (index == 1))
			{
				++index;
			}

			// With more than four actions, the extra ones get no button.
			if (index >= buttonResourceId.length)
			{
				break;
			}

			// A %s in the resource text is replaced by the action's argument.
			final String text =
					(item.argument == null)
							? resource.getResource(item.resourceKey).getValue()
							: resource.getResource(item.resourceKey).getValue().replace("%s", item.argument);

			final TextView button = (TextView) findViewById(buttonResourceId[index++]);
			button.setText(text);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new CoverActionListener(this, actionProvider, item));
			// Code -1 shows the button disabled.
			button.setEnabled(item.code != -1);
		}

		findViewById(R.id.network_book_left_spacer).setVisibility(
				hasGap ? View.VISIBLE : View.GONE
		);
		findViewById(R.id.network_book_right_spacer).setVisibility(
				hasGap ? View.VISIBLE : View.GONE
		);

		// Slot 1 was skipped, so it is hidden explicitly; the loop below hides every slot after
		// the last filled one.
		if (hasGap)
		{
			View button = findViewById(buttonResourceId[1]);
			button.setVisibility(View.GONE);
			button.setOnClickListener(null);
		}
		while (index < buttonResourceId.length)
		{
			View button = findViewById(buttonResourceId[index++]);
			button.setVisibility(View.GONE);
			button.setOnClickListener(null);
		}
	}

	private void clearButtons()
	{
		// Hides all four buttons and both spacers, as refreshViews does when a download starts.
		final int[] buttonResourceId = {
				R.id.network_book_button0,
				R.id.network_book_button1,
				R.id.network_book_button2,
				R.id.network_book_button3
		};
		for (int id : buttonResourceId)
		{
			View button = findViewById(id);
			button.setVisibility(View.GONE);
			button.setOnClickListener(null);
		}
		findViewById(R.id.network_book_left_spacer).setVisibility(View.GONE);
		findViewById(R.id.network_book_right_spacer).setVisibility(View.GONE);
	}

	final void refreshViews()
	{
		// Buttons and the info contents are refreshed on every idle call, but the info views are
		// built only on the first idle call after being hidden.
		if (!isDownloading)
		{
			updateButtons();
			if (!infoShown)
			{
				showBookInfo();
				infoShown = true;
			}
			updateBookInfo();
		}
		else
		{
			// Teardown happens once per switch to downloading; if the first call is already
			// downloading, nothing was shown and nothing is cleared.
			if (infoShown)
			{
				clearButtons();
				hideBookInfo();
				infoShown = false;
			}
		}

		// The page is redrawn and re-measured after any change.
		final View root = findViewById(R.id.network_book_root);
		root.invalidate();
		root.requestLayout();
	}
}
