/*
 * Tree node for one book descriptor. Its title, subtitles and comment are read straight from the
 * descriptor.
 */
package org.geometerplus.android.fbreader.network;

import java.text.SimpleDateFormat;

import org.geometerplus.fbreader.library.ParkIssueInfo;

class BookTreeItem extends NetworkTreeItem {

    BookDescriptor book;

    BookTreeItem(NetworkTreeItem parent, BookDescriptor book) {
        super(parent);
        this.book = book;
    }

    public BookDescriptor getBook() {
        return this.book;
    }

    @Override
    public String getTitle() {
        return book.getTitle();
    }

    // the bookmark's comment
    String getComment() {
        return book.getSummary();
    }

    @Override
    protected String getSortKey() {
        return null;
    }

    @Override    
    protected String getSubtitle() {
        return this.book.getDescription();
    }
    
    protected String getSubtitle2() {
        return this.book.getSummary();
    }    

    /**
     * twoLines is ignored. With a library card the line is the card name, "№", the card number,
     * "от" and the date as dd.MM.yyyy. For example, a card named A with number 7 gives "A №7 от "
     * followed by the date. Without a card, the book title takes the place of the card part.
     */
    @Override
    protected String getSummary(boolean twoLines) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String dateString = dateFormat.format(book.getDate());
        ParkIssueInfo libraryCard = book.getLibraryCard();

        return libraryCard != null
                ? libraryCard.name + " №" + libraryCard.number + " от " + dateString
                : book.getTitle() + " от " + dateString;
    }                
}
