/*
 * List adapter for the activity's current tree that groups children into rows of getItemSpan items
 * per view mode. It adds a footer row while loading is in progress. Row count, row contents and
 * view types all come from the child count and the span. refreshItems picks the view mode and
 * triggers a redraw. No rows are shown while a leaf is loaded.
 */
package org.geometerplus.android.fbreader.network;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.network.NetworkTreeItem;

final class ItemsAdapter extends BaseAdapter {
    final NetworkCatalogActivity activity;
    private ArrayList extraItems;
    private int viewMode = 0;
    private NetworkTreeItem[] itemsArray;
    private final LoadingStatus footer = new LoadingStatus(new AdapterRefreshRunnable(this));

    public ItemsAdapter(NetworkCatalogActivity activity) {
        this.activity = activity;
    }

    public LoadingStatus getFooter() {
        return this.footer;
    }

    public final int getCount() {
        int count = 0;
        if (!this.activity.leafLoaded) {
            int itemSpan = this.activity.getItemSpan(this.viewMode);
            // This is ceiling division, so 7 children with span 3 give (7+3-1)/3 = 3 rows. The
            // span must be positive.
            count = ((this.activity.currentTree.getChildren().size() + itemSpan) - 1) / itemSpan;
            if (isFooterVisible()) {
                count++;
            }
        }
        return count;
    }

    public boolean isFooterVisible() {
        return this.footer.isLoading();
    }

    public final Object getItem(int position) {
        int itemSpan = this.activity.getItemSpan(this.viewMode);
        List<NetworkTreeItem> items = this.activity.currentTree.getChildren();
        int index;
        if (itemSpan == 1) {
            if (position < items.size()) {
                return items.get(position);
            }
            index = position - items.size();
        } else {
            // Several items share one row; unused cells of the last row stay null
            int rowCount = ((items.size() + itemSpan) - 1) / itemSpan;
            if (position < rowCount) {
                // One row array is reused, so each multi-item getItem call overwrites the array
                // returned by the previous call.
                if (this.itemsArray == null || this.itemsArray.length != itemSpan) {
                    this.itemsArray = new NetworkTreeItem[itemSpan];
                }
                index = itemSpan * position;
                // With 7 items, span 3 and position 2, index is 6 and realItemSpan is 1, so cells
                // 1 and 2 are set to null.
                int realItemSpan = Math.min(itemSpan, items.size() - index);
                for (int i = 0; i < realItemSpan; i++) {
                    this.itemsArray[i] = items.get(index + i);
                }
                while (realItemSpan < itemSpan) {
                    this.itemsArray[realItemSpan] = null;
                    realItemSpan++;
                }
                return this.itemsArray;
            }
            index = position - rowCount;
        }
        // Positions past the tree rows map to extraItems unless the current tree is cached.
        if (this.activity.isCurrentTreeCached) {
            return null;
        }
        return (this.extraItems == null || index >= this.extraItems.size()) ? null : this.extraItems.get(index);
    }

    public final long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // While loading, the last position always holds the footer.
        return (position >= getCount() - 1 && isFooterVisible()) ? this.footer.obtainView(convertView, parent) : this.activity.getItemView(convertView, parent, this, position, this.viewMode);
    }

    public int getViewTypeCount() {
        return 3;
    }

    public int getItemViewType(int position) {
        int itemSpan = this.activity.getItemSpan(this.viewMode);
        // Tree rows use the current view mode as their type and the footer uses type 0, within the
        // 3 types declared.
        return position < ((this.activity.currentTree.getChildren().size() + itemSpan) - 1) / itemSpan ? this.viewMode : 0;
    }

    void refreshItems() {
        // The root level always uses mode 0, and item focus is enabled only in mode 2.
        this.viewMode = this.activity.isRootLevel() ? 0 : AuthSessionManager.getInstance().viewModeOption.getValue();
        this.activity.getListView().setItemsCanFocus(this.viewMode == 2);
        notifyDataSetChanged();
    }
}
