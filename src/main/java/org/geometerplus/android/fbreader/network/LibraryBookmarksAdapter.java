/*
 * Adapter that reads activity.currentNode's children afresh on every call, keeping no copy, so the
 * rows follow whatever node the activity currently holds. The constructor also makes it the list's
 * click and context-menu listener, which ties one adapter to one list view.
 */
package org.geometerplus.android.fbreader.network;

import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.resources.ZLResource;

/**
 * The rows of the library bookmark list (the children of the activity's currentNode); a tap
 * opens the row, its context menu offers open (0) and, for bookmarks, delete (1).
 */
final class LibraryBookmarksAdapter extends BaseAdapter implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {
	final NetworkBookmarksActivity activity;

	LibraryBookmarksAdapter(NetworkBookmarksActivity activity) {
		this.activity = activity;
		// Registering here means creating a new adapter replaces any listeners set on the list
		// before.
		activity.getListView().setOnItemClickListener(this);
		activity.getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	public int getCount() {
		return activity.currentNode.getChildren().size();
	}

	@Override
	public NetworkTreeItem getItem(int position) {
		return activity.currentNode.getChildren().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay with an item when the children change.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A row passed back by the list is reused; only a null view is inflated.
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false);
		}
		final NetworkTreeItem item = getItem(position);
		// Icon and comment are hidden on every bind, so a reused row always ends in the same
		// state.
		view.findViewById(R.id.bookmark_item_icon).setVisibility(View.GONE);
		view.findViewById(R.id.bookmark_item_comment).setVisibility(View.GONE);
		((TextView)view.findViewById(R.id.bookmark_item_text)).setText(item.getTitle());
		((TextView)view.findViewById(R.id.bookmark_item_booktitle)).setText(item.getSummary(false));
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.openNode(getItem(position));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// menuInfo is cast to AdapterContextMenuInfo, which holds for menus created on this list's
		// rows.
		final NetworkTreeItem item = getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		final ZLResource resource = ZLResource.resource("bookmarksView");
		menu.setHeaderTitle(item.getTitle());
		menu.add(0, 0, 0, resource.getResource("open").getValue());
		// Item ids identify the choice: 0 is open and 1 is delete, which only BookItem rows get.
		if (item instanceof BookItem) {
			menu.add(0, 1, 0, resource.getResource("delete").getValue());
		}
	}
}
