package org.geometerplus.android.fbreader.network;

import android.widget.AbsListView;

/**
 * Asks the activity for more items when the list is scrolled to its end.
 */
class ListScrollListener implements AbsListView.OnScrollListener {
    final NetworkCatalogActivity activity;
    private int lastItemCount;

    ListScrollListener(NetworkCatalogActivity activity) {
        this.activity = activity;
        this.lastItemCount = -1;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Either flag resets lastItemCount, so reaching the end triggers again even if the item
        // count has not changed.
        if (this.activity.scrolledFlag) {
            this.activity.scrolledFlag = false;
            this.activity.goUpAllLevels();
            this.lastItemCount = -1;
        }
        if (this.activity.pendingRefresh) {
            this.activity.pendingRefresh = false;
            this.lastItemCount = -1;
        }
        // The end of the list is reached: the activity is asked once per item count
        if (visibleItemCount <= totalItemCount && firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != this.lastItemCount && totalItemCount != 0 && this.activity.loadNextPage()) {
            // This is recorded only when the activity accepts the request, so a refused request is
            // retried on the next scroll event.
            this.lastItemCount = totalItemCount;
        }
    }
}
