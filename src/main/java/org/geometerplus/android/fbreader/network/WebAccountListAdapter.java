/*
 * Feeds the activity's visibleItems list to a list view. Each row shows the list_title text from
 * the page resource of the item's FragmentType, padded according to the text's line height. Every
 * call reads visibleItems afresh, so the adapter follows the list's current contents.
 */
package org.geometerplus.android.fbreader.network;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.geometerplus.parkreader.R;

class WebAccountListAdapter extends BaseAdapter {
    final WebAuthenticationActivity activity;

    WebAccountListAdapter(WebAuthenticationActivity activity) {
        this.activity = activity;
    }

    public int getCount() {
        return this.activity.visibleItems.size();
    }

    public Object getItem(int position) {
        // An out-of-range position returns null instead of throwing.
        if (position < 0 || position >= this.activity.visibleItems.size()) {
            return null;
        }
        return this.activity.visibleItems.get(position);
    }

    /**
     * Ids are plain positions, so they are not stable when visibleItems changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View itemView, ViewGroup parent) {
        TextView itemText = null;
        if (itemView != null) {
            itemText = (TextView) itemView.findViewById(R.id.item_text);
        }
        // A recycled view is reused only if it contains item_text; otherwise a new row is inflated
        // with no parent.
        if (itemText == null) {
            itemView = this.activity.getLayoutInflater().inflate(R.layout.web_account_list_item, null);
            itemText = (TextView) itemView.findViewById(R.id.item_text);
        }
        PageFragment fragment = (PageFragment) getItem(position);
        itemText.setText(this.activity.getPageResource(fragment.getType()).getResource("list_title").getValue());
        int linePadding = itemText.getLineHeight();
        // Example: a line height of 40 gives left padding 20, top 40, right 0 and bottom 40.
        itemText.setPadding(linePadding / 2, linePadding, 0, linePadding);
        return itemView;
    }
}
