/*
 * UI-thread step after a list rebuild: it sets the activity title to the localized "bookmarks"
 * string, then refreshes the list view.
 */
package org.geometerplus.android.fbreader.network;

class RefreshTitleRunnable implements Runnable {
    final BookmarkListBuilder builder;

    RefreshTitleRunnable(BookmarkListBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void run() {
        builder.activity.setTitle(
                builder.activity.resource.getResource("bookmarks").getValue());
        builder.activity.refreshView();
    }
}
