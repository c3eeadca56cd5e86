package org.geometerplus.android.fbreader.network;

import java.util.Date;

import org.geometerplus.fbreader.library.BookInfo;
import org.geometerplus.fbreader.library.ParkIssueInfo;

/**
 * Common view of a bookmark for the list: shown fields, opening and deleting.
 */
abstract class BookDescriptor {
    abstract BookInfo getBook();

    abstract Date getDate();

    abstract String getSummary();

    abstract String getDescription();

    abstract void delete();

    abstract void open();

    abstract String getTitle();

    abstract Long getId();

    /**
     * The issue the bookmark is in (publication name, number, date), or null if not known.
     */
    abstract ParkIssueInfo getLibraryCard();
}
