/*
 * Copies a NetworkBook's id, source id, number, publish date, cover and price into a subclass that
 * also carries a display title and a selected flag, the type BookmarkComparator sorts. wrapItems
 * wraps each element of a raw list, and every element must be a NetworkBook or a
 * ClassCastException is thrown.
 */
package org.geometerplus.fbreader.network.parkreader;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.network.NetworkBook;

class SortedNetworkItem extends NetworkBook {
    public final String title;
    public final boolean selected;

    public SortedNetworkItem(NetworkBook item, String title, boolean selected) {
        super(item.id, item.sourceId, item.number, item.publishDate, item.cover, item.price);
        this.title = title;
        this.selected = selected;
    }

    /**
     * Returns a new list in the input order; every wrapper gets the same title and flag.
     */
    public static List wrapItems(List list, String title, boolean selected) {
        final List items = new ArrayList();
        for (Object obj : list) {
            final NetworkBook book = (NetworkBook)obj;
            items.add(new SortedNetworkItem(book, title, selected));
        }
        return items;
    }
}
