/*
 * Shows bookmarks in a tab as a tree of NetworkTreeItem nodes: a LibraryGroups root built from the
 * BookmarkStore list, BookmarkGroup nodes under it, and BookItem leaves that open in FBReader.
 * onCreate makes sure a BooksDatabase exists and runs DatabaseUpdateRunnable with a progress
 * message. onResume rebuilds the tree, keeps the open group where it still exists, and pushes the
 * tab title to the parent LauncherActivity. currentNode is the node on screen: list rows are read
 * as its children, and Back climbs to its parent. Sorting is a stored option chosen through a
 * dialog.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.LibraryBook;
import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.library.CrashHandler;

public class NetworkBookmarksActivity extends ListActivity implements NetworkItem
{
	private final ZLResource resources = ZLResource.resource("networkLibrary");

	/**
	 * Stored grouping mode, 0 by default; the sort dialog writes 0 or 1, and loadBookList passes
	 * the value to LibraryGroups.
	 */
	final org.geometerplus.zlibrary.core.options.ZLIntegerOption sortingOption =
			new org.geometerplus.zlibrary.core.options.ZLIntegerOption("network", "NetworkBookmarksActivity", 0);

	private final int MENU_STYLE_ID = 0;
	private final int MENU_RELOAD_ID = 1;
	private final int SORT_ID = 2;

	/**
	 * Raw list filled by loadBookList; onPause reads its elements as LibraryBook.
	 */
	private List libraryBooks;
	/**
	 * Node currently shown; getTabTitle, the context menu and Back all work from it.
	 */
	NetworkTreeItem currentNode;

	@Override
	public CharSequence getTabTitle()
	{
		// Example: inside a group named X the title reads "<bookmarks label> / X"; at the root it
		// is the label alone.
		String title = resources.getResource("bookmarks").getValue();

		if (currentNode instanceof BookmarkGroup)
		{
			title += " / " + ((BookmarkGroup) currentNode).getName();
		}
		return title;
	}

	@Override
	public boolean isLoading()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		// Typing on the keyboard in this activity starts a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		((SearchManager) getSystemService(SEARCH_SERVICE)).setOnCancelListener(null);
		final org.geometerplus.android.fbreader.library.BooksDatabase library = org.geometerplus.android.fbreader.library.BooksDatabase.getInstance();
		// A database is created only when getInstance returns null; the constructed object is not
		// kept here.
		if (library == null)
		{
			new org.geometerplus.android.fbreader.library.BooksDatabase(this, "NETWORK_BOOKMARKS");
		}
		loadLibrary();
	}

	private void loadLibrary()
	{
		org.geometerplus.android.util.UIUtil.runWithMessage("updatingBooksDatabase", new DatabaseUpdateRunnable(this), this);
	}

	Runnable loadBooksTask = new LoadBooksRunnable(this);

	final void loadBookList()
	{
		final org.geometerplus.fbreader.library.BookmarkStore bookmarkStore = org.geometerplus.fbreader.library.BookmarkStore.getInstance();
		libraryBooks = bookmarkStore.getBookmarks();
		// The returned list is sorted in place with BookmarkComparator before grouping.
		Collections.sort(libraryBooks, new org.geometerplus.fbreader.library.BookmarkComparator());

		// Replaces currentNode with a fresh root each time, so a caller that wants to stay in a
		// group must look it up again, as refreshTree does.
		currentNode = new LibraryGroups(libraryBooks, sortingOption.getValue());
	}

	void refreshTree()
	{
		{
			setTitle(resources.getResource("bookmarks").getValue());

			// When currentNode is null or of another type, nothing is reloaded and only the list
			// is redrawn.
			if (currentNode instanceof LibraryGroups)
			{
				loadBookList();
			}
			else if (currentNode instanceof BookmarkGroup)
			{
				// The key is saved first because loadBookList replaces currentNode with the new
				// root. Example: with the group keyed K open, after the reload the root's child
				// with key K becomes current again; if K is gone, the root stays shown.
				final String groupKey = currentNode.getSortKey();
				loadBookList();
				if (currentNode.findChildByKey(groupKey) != null)
				{
					currentNode = currentNode.findChildByKey(groupKey);
				}
			}
			refreshList();
		}
	}

	@Override
	public void onPause()
	{
		// Each book's cover is released when the tab is paused.
		for (LibraryBook book : (List<LibraryBook>) libraryBooks)
		{
			book.releaseCover();
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The tree is reloaded on every resume, so changes to the bookmark store show when the tab
		// comes back.
		refreshTree();
		final Activity parent = getParent();
		if (parent instanceof LauncherActivity)
		{
			((LauncherActivity) parent).updateTitle(this);
		}
	}

	final void refreshList()
	{
		// Redraws the visible rows and re-measures the list; no adapter is set here.
		getListView().invalidateViews();
		getListView().requestLayout();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int position = menuInfo.position;
		// The menu position indexes currentNode's children, so row order must match the order of
		// getChildren.
		final NetworkTreeItem node = currentNode.getChildren().get(position);

		switch (item.getItemId())
		{
			// Item 0 opens the node; item 1 deletes only a BookItem's book and otherwise falls
			// through to the superclass.
			case 0:
				openNode(node);
				return true;
			case 1:
				if (node instanceof BookItem)
				{
					final LibraryBook book = ((BookItem) node).getBook();
					book.delete();
					// The node is updated and the list redrawn so the deletion shows at once.
					node.update();
					refreshList();
					return true;
				}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Back goes up to the parent node, if there is one
				if (event.getRepeatCount() == 0)
				{
					NetworkTreeItem parentNode = currentNode.parent;
					if (parentNode != null)
					{
						openNode(parentNode);
						return true;
					}
				}
				// At the root, or on key repeats, Back is left to the superclass; ignoring repeats
				// makes one press climb one level.
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	void openNode(NetworkTreeItem node)
	{
		if (node instanceof BookItem)
		{
			// Books are opened; any other node becomes the shown node without a reload.
			openBook(((BookItem) node).getBook());
		}
		else
		{
			currentNode = node;
			setTitle(resources.getResource("bookmarks").getValue());
			refreshList();
			// The launcher's title names the open group, as on resume.
			if (getParent() instanceof LauncherActivity)
			{
				((LauncherActivity) getParent()).updateTitle(this);
			}
		}
	}

	private void openBook(LibraryBook libraryBook)
	{
		final String bookPath = libraryBook.getPath();
		final Book book = org.geometerplus.fbreader.library.Book.getByPath(bookPath);
		// A path with no Book shows the cannotOpenBook message, and nothing is started.
		if (book == null)
		{
			final ZLResource errorResource = ZLResource.resource("errorMessage");
			Toast.makeText(this, errorResource.getResource("cannotOpenBook").getValue(), Toast.LENGTH_SHORT).show();
			return;
		}
		final int xorbase = book.XorBase;
		// The bookmark is marked as opened before FBReader starts.
		libraryBook.markAsOpened();
		// An explicit VIEW intent on the book file; CLEAR_TOP reuses a running FBReader by closing
		// the activities above it, and the extras carry XorBase and the bookmark id.
		startActivity(new Intent("android.intent.action.VIEW", Uri.fromFile(new File(book.File.getPath())), getApplicationContext(), FBReader.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("org.geometerplus.zlibrary.ui.android.library.XorBase", xorbase)
				.putExtra("org.geometerplus.zlibrary.ui.android.library.Bookmark", libraryBook.getId()));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// The catalogStyle item opens the sort dialog in onOptionsItemSelected.
		addMenuItem(menu, MENU_STYLE_ID, "catalogStyle", R.drawable.ic_menu_view);
		addMenuItem(menu, MENU_RELOAD_ID, "reload", R.drawable.ic_menu_refresh);

		return true;
	}

	private MenuItem addMenuItem(Menu menu, int itemId, String resourceKey, int iconId)
	{
		// Labels come from the menu section of the networkLibrary resources.
		return menu.add(0, itemId, 0, resources.getResource("menu").getResource(resourceKey).getValue()).setIcon(iconId);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case MENU_STYLE_ID:
				showSortDialog();
				break;
			case MENU_RELOAD_ID:
				// Reload goes through refreshTree, which keeps the open group.
				refreshTree();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void showSortDialog()
	{
		final int SORTING_NUMBER = 2;
		final ZLResource dialogResource = ZLResource.resource("dialog");
		final ZLResource sortingResource = dialogResource.getResource("bookmarkSortingDialog");
		final ZLResource buttonResource = dialogResource.getResource("button");

		// labels and codes are parallel arrays: label i selects stored code i.
		String[] labels = {sortingResource.getResource("sortingByDate").getValue(), sortingResource.getResource("sortingByIssue").getValue()};
		int[] codes = {0, 1};
		// Guards the pairing, since the dialog assumes exactly SORTING_NUMBER entries in each
		// array.
		if ((labels.length != SORTING_NUMBER) || (codes.length != SORTING_NUMBER))
		{
			throw new RuntimeException(("ERROR: Number of styles differs from SORTING_NUMBER value."));
		}

		final int sorting = sortingOption.getValue();
		// Stays -1, meaning no preselected button, when the stored value matches no code. Example:
		// a stored 1 preselects index 1, "sortingByIssue".
		int selectedIndex = -1;

		// Determine the preselected radio button
		for (int i = 0; i < SORTING_NUMBER; i++)
		{
			if (sorting == codes[i])
			{
				selectedIndex = i;
				break;
			}
		}

		// SortChoiceListener gets codes so it can turn the picked index back into a stored value;
		// the positive button, labelled cancel, only closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(sortingResource.getResource("title").getValue())
				.setSingleChoiceItems(labels, selectedIndex, new SortChoiceListener(this, codes))
				.setPositiveButton(buttonResource.getResource("cancel").getValue(), null)
				.create().show();
	}

	/**
	 * Search is ignored in this tab, and isLoading always returns false, so the title bar never
	 * shows progress here.
	 */
	@Override
	public void search(String pattern)
	{
	}
}
