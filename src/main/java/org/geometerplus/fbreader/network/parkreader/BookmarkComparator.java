/*
 * Orders SortedNetworkItem objects either by title, ignoring case, or by publish date with the
 * newest first, using an int key fixed at construction. Because it is a raw Comparator, compare
 * casts both arguments, and any other type throws ClassCastException.
 */
package org.geometerplus.fbreader.network.parkreader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.geometerplus.fbreader.network.NetworkManager;

class BookmarkComparator implements Comparator {
    private final NetworkManager manager = NetworkManager.getInstance();
    private final int sortKey;

    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((SortedNetworkItem)o1, (SortedNetworkItem)o2);
    }

    BookmarkComparator(int sortKey) {
        this.sortKey = sortKey;
    }

    // sort key 0 orders by title, 1 by date (newest first)
    public int compareItems(SortedNetworkItem item1, SortedNetworkItem item2) {
        // Any key other than 0 or 1 keeps -1, so every pair compares as first-before-second.
        int result = -1;
        switch (sortKey) {
            case 0:
                result = compareByTitle(item1, item2);
                break;
            case 1:
                result = compareByDate(item1, item2);
                break;
        }
        return result;
    }

    private int compareByTitle(SortedNetworkItem item1, SortedNetworkItem item2) {
        return item1.title.compareToIgnoreCase(item2.title);
    }

    private int compareByDate(SortedNetworkItem item1, SortedNetworkItem item2) {
        // Publish dates must use the yyyy-MM-dd form. If either one fails to parse, the trace is
        // printed and the pair counts as equal.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date1;
        Date date2;
        int result = 0;
        try {
            date1 = formatter.parse(item1.publishDate);
            date2 = formatter.parse(item2.publishDate);
            // The second date is compared to the first, which reverses the natural order so later
            // dates sort first.
            result = date2.compareTo(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}
