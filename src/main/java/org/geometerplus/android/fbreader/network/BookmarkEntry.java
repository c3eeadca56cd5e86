package org.geometerplus.android.fbreader.network;

import java.util.Date;

import org.geometerplus.fbreader.library.BookInfo;

/**
 * Common view of a bookmark for the list: shown fields, opening and deleting.
 */
abstract class BookmarkEntry {
    abstract BookInfo getBook();

    abstract Date getDate();

    abstract String getSummary();

    abstract String getDescription();

    abstract void delete();

    abstract void open();

    abstract String getTitle();

    abstract Long getId();
}
