/*
 * Runnable that tells an ItemsAdapter its data changed; the adapter hands one to its loading
 * footer.
 */
package org.geometerplus.android.fbreader.network;

class AdapterRefreshRunnable implements Runnable {
    final ItemsAdapter adapter;

    AdapterRefreshRunnable(ItemsAdapter adapter) {
        this.adapter = adapter;
    }

    public void run() {
        this.adapter.notifyDataSetChanged();
    }
}
