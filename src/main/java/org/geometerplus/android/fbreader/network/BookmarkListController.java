/*
 * Adapts the children of the activity's current tree item to a ListView; the constructor registers
 * the controller as the list's adapter, item-click listener and context-menu listener. Positions
 * are plain indices into currentItem's children, so the count, items and ids all follow that list.
 * Each row shows the item's title, a comment for book items that have one, and a summary chosen to
 * fit the row width. Rows whose book is a BookmarkOpenAction get green text. A click hands the
 * item to the activity's showItem, and the context menu offers open, plus delete for book items.
 */
package org.geometerplus.android.fbreader.network;

import android.graphics.Color;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.resources.ZLResource;

final class BookmarkListController extends BaseAdapter implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {
    final RemoteBookmarksActivity activity;

    public BookmarkListController(RemoteBookmarksActivity activity, ListView listView) {
        this.activity = activity;
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int position = adapterInfo.position;
        final NetworkTreeItem treeItem = activity.currentItem.getChildren().get(position);

        if (itemAt(position) != null) {
            menu.setHeaderTitle(itemAt(position).getTitle());
            final ZLResource resource = ZLResource.resource("bookmarksView");
            // Menu item ids 0 (open) and 1 (delete) identify the choice; both items sit in group 0
            // with order 0.
            menu.add(0, 0, 0, resource.getResource("open").getValue());
            if (treeItem instanceof BookTreeItem) {
                menu.add(0, 1, 0, resource.getResource("delete").getValue());
            }
        }
    }

    // width left for the child once the paddings of all its ancestors are taken off
    private int availableWidth(View root, View child) {
        int width = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
        View parent = (View) child.getParent();
        // Walks up through each ancestor until getParent returns null; for example, root 480 wide
        // padded 10 on each side, plus one ancestor padded 5 on each side, gives 480 - 20 - 10 =
        // 450.
        while (parent != null) {
            width -= parent.getPaddingLeft() + parent.getPaddingRight();
            parent = (View) parent.getParent();
        }
        return width;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list passes one, and only a null convertView inflates
        // bookmark_item; the code below therefore sets every visibility and colour on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false);
        }

        final ImageView coverImageView = (ImageView) convertView.findViewById(R.id.bookmark_item_icon);
        final TextView titleTextView = (TextView) convertView.findViewById(R.id.bookmark_item_text);
        final TextView bookTitleTextView = (TextView) convertView.findViewById(R.id.bookmark_item_booktitle);
        final TextView bookmarkCommentTextView = (TextView) convertView.findViewById(R.id.bookmark_item_comment);

        // Stays false unless the item is a book item whose book is a BookmarkOpenAction.
        boolean showAsSynchronized = false;
        final NetworkTreeItem item = itemAt(position);
        // Every row hides the cover image.
        coverImageView.setVisibility(View.GONE);

        titleTextView.setText(item.getTitle());
        bookTitleTextView.setVisibility(View.VISIBLE);

        if (item instanceof BookTreeItem) {
            final BookTreeItem bookItem = (BookTreeItem) item;
            showAsSynchronized = bookItem.getBook() instanceof BookmarkOpenAction;
            final String comment = bookItem.getComment();
            // Null, empty and whitespace-only comments hide the comment view, so a recycled row
            // does not show a previous row's comment.
            if (comment == null || comment.trim().equals("")) {
                bookmarkCommentTextView.setVisibility(View.GONE);
            } else {
                bookmarkCommentTextView.setVisibility(View.VISIBLE);
                bookmarkCommentTextView.setText(comment);
            }
        } else {
            bookmarkCommentTextView.setVisibility(View.GONE);
        }

        if (showAsSynchronized) {
            titleTextView.setTextColor(Color.rgb(200, 255, 200));
            bookTitleTextView.setTextColor(Color.rgb(150, 200, 150));
        } else {
            // Non-synchronized rows reset the colours a recycled green row may still carry; the
            // book line gets the platform's small text appearance.
            titleTextView.setTextColor(Color.WHITE);
            bookTitleTextView.setTextAppearance(activity,
                    android.R.style.TextAppearance_Small);
        }

        // fall back to the short summary when the full one does not fit
        String summary = item.getSummary(false);
        // This check runs after the text appearance is set, so the width is measured with the
        // final font of the view's own Paint.
        if (bookTitleTextView.getPaint().measureText(summary) > availableWidth(parent, bookTitleTextView)) {
            summary = item.getSummary(true);
        }
        bookTitleTextView.setText(summary);

        return convertView;
    }

    @Override
    public final long getItemId(int position) {
        // The id is the position itself, so an id names a different item once the children list
        // changes.
        return position;
    }

    @Override
    public final Object getItem(int position) {
        return itemAt(position);
    }

    public final NetworkTreeItem itemAt(int position) {
        // A negative position gives null; any other index goes straight to the list's get.
        return position >= 0 ? activity.currentItem.getChildren().get(position) : null;
    }

    @Override
    public final int getCount() {
        return activity.currentItem.getChildren().size();
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        activity.showItem(itemAt(position));
    }
}
