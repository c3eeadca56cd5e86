/*
 * Keeps a bookmark both in local storage and on a remote service, and tracks where it stands
 * between the two through its SyncStatus. An instance is built from explicit fields, from a
 * database Cursor row, or from a local LibraryBook, in which case it starts as NEW. save() writes
 * it through NetworkManager and keeps the local id it returns. synchronise() sends any bookmark
 * that is not yet SYNCHRONISED to the remote save call and records the remote id. delete() picks
 * local removal, remote removal or both from the current status, and getLibraryBook() links the
 * bookmark to a LibraryBook, creating one if needed.
 */
package org.geometerplus.fbreader.network;

import android.database.Cursor;

import java.util.Date;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BookLibrary;
import org.geometerplus.fbreader.library.LibraryBook;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.json.IntResultResponse;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

public class NetworkBookmark {
    public SyncStatus status;
    public final int shift;
    /**
     * -1 until save() stores the bookmark locally.
     */
    public long localId;
    /**
     * -1 when the server has not yet assigned an id; synchronise() only marks the bookmark
     * synchronised once this differs from -1.
     */
    public long remoteId;

    public final long sourceId;
    /**
     * A value above 0 links an existing LibraryBook; otherwise getLibraryBook() tries to create
     * one and stores its id here.
     */
    public long libraryBookId;
    public final String releaseGuid;
    public final String issueNumber;
    public final String title;
    public final String citation;
    public final Date date;
    public Date updateDate;
    public final String bookTitle;
    public final String text;
    public String note;
    public final int version;
    
    public NetworkBookmark(long localId, long remoteId, long sourceId, long libraryBookId, String releaseGuid,
                           String issueNumber, String title, String citation, Date date, Date updateDate, int shift,
                           SyncStatus status, String bookTitle, String text, String note, int version) {
        this.localId = localId;
        this.remoteId = remoteId;
        this.sourceId = sourceId;
        this.libraryBookId = libraryBookId;
        this.releaseGuid = releaseGuid;
        this.issueNumber = issueNumber;
        this.title = title;
        this.citation = citation;
        this.date = date;
        this.updateDate = updateDate;
        this.shift = shift;
        this.status = status;
        this.bookTitle = bookTitle;
        // Text is never null; a null argument becomes an empty string.
        this.text = text != null ? text : "";
        this.note = note;
        this.version = version;
    }

    /**
     * Builds a NEW bookmark that is not yet stored locally or remotely, with both ids -1. Source
     * id, release guid and issue number come from the NetworkBook found by the library book's file
     * path.
     */
    public NetworkBookmark(LibraryBook libraryBook) {
        final NetworkBook networkBook =
                NetworkManager.getInstance().getNetworkBook(libraryBook.getBook().path);
        localId = -1;
        remoteId = -1;
        sourceId = networkBook.sourceId;
        libraryBookId = libraryBook.getId();
        releaseGuid = networkBook.id;
        issueNumber = networkBook.number;
        title = libraryBook.getTitle();
        citation = libraryBook.getCitation();
        date = libraryBook.getDate(0);
        updateDate = new Date();
        shift = libraryBook.shift;
        status = SyncStatus.NEW;
        bookTitle = libraryBook.getBook().title;
        text = libraryBook.text;
        note = "";
        version = 0;
    }

    /**
     * Column order must match: 0 local id, 1 remote id (NULL gives -1), 2 source, 3 library book
     * id, 4-7 strings, 8 and 9 dates as epoch milliseconds, 10 shift, 11 status name, 12-14
     * strings, 15 version. Column 11 must hold a SyncStatus constant name, or valueOf throws
     * IllegalArgumentException.
     */
    public NetworkBookmark(Cursor cursor) {
        this(cursor.getLong(0), cursor.isNull(1) ? -1 : cursor.getLong(1), cursor.getLong(2), cursor.getLong(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                new Date(cursor.getLong(8)), new Date(cursor.getLong(9)), cursor.getInt(10),
                SyncStatus.valueOf(cursor.getString(11)), cursor.getString(12), cursor.getString(13),
                cursor.getString(14), cursor.getInt(15));
    }

    /**
     * Returns the linked LibraryBook, or null when none is found or none can be created.
     */
    public LibraryBook getLibraryBook() {
        final BookLibrary library = BookLibrary.getInstance();
        LibraryBook libraryBook = null;
        if (libraryBookId > 0) {
            libraryBook = library.getLibraryBook(libraryBookId);
            // For an already linked book, this bookmark's note overwrites a differing note and the
            // book is saved.
            if (libraryBook != null && !note.equals(libraryBook.note)) {
                libraryBook.note = note;
                libraryBook.save();
            }
        }
        else {
            // Without a link, the book file stored for the release guid is looked up, and a new
            // LibraryBook is built on it from this bookmark's citation, date, text, shift and
            // note.
            final Book book = Book.getByFile(library.getBookFile(releaseGuid));
            if (book != null) {
                libraryBook = new LibraryBook(-1, book.getId(), book.title, citation, date, null, null, 0, null, -1, 0, 0, true,
                        library.getBookReference(book.getId()), text, shift, note);
                libraryBook.save();
                final long id = libraryBook.getId();
                // The new id is adopted only if save() produced a positive id; otherwise null is
                // returned and libraryBookId stays unchanged.
                if (id > 0) {
                    libraryBookId = id;
                }
                else {
                    libraryBook = null;
                }
            }
        }
        return libraryBook;
    }

    public void save() {
        // Called again after a successful synchronise() so the stored row holds the new remote id
        // and status.
        localId = NetworkManager.getInstance().storeBookmark(this);
    }

    public void synchronise(ParkLink link) throws ZLNetworkException {
        // Does nothing for a bookmark that is already synchronised.
        if (status != SyncStatus.SYNCHRONISED) {
            final ParkRequestBuilder builder = new ParkRequestBuilder("ParkReaderSaveBookMark");
            builder.add("SessionID", link.getTree().getSessionId());
            builder.add("BookMarkTitle", title);
            builder.add("SourceID", (int)sourceId);
            builder.add("ReleaseGUID", releaseGuid);
            builder.add("BookMarkCitation", citation);
            builder.add("BookMarkShift", shift);
            // A NEW bookmark sends BookMarkID 0, so the server creates a record; any other status
            // sends the known remote id. The long ids are narrowed to int.
            if (status == SyncStatus.NEW) {
                builder.add("BookMarkID", 0);
            } else {
                builder.add("BookMarkID", (int)remoteId);
            }
            final SoapRequest request = new SoapRequest(link, builder.toString());
            final ApiResponse response = request.loadPublication();
            // Only JsonNumber and IntResultResponse responses change remoteId; any other response
            // type leaves it as it was. An UPDATED bookmark already has a remote id, so the check
            // below marks it synchronised.
            if (response instanceof JsonNumber) {
                remoteId = ((JsonNumber)response).longValue();
            }
            if (response instanceof IntResultResponse) {
                remoteId = ((IntResultResponse)response).getResult();
            }
            if (remoteId != -1) {
                status = SyncStatus.SYNCHRONISED;
                save();
            }
        }
    }

    /**
     * Returns false when the remote delete fails or the status is not handled; otherwise true.
     */
    public boolean delete(ParkLink link) {
        boolean result = true;
        switch (status) {
            // A NEW bookmark never reached the server, so only its linked LibraryBook and its
            // local row are removed.
            case NEW:
                if (libraryBookId > 0 ) {
                    final LibraryBook libraryBook = getLibraryBook();
                    if (libraryBook != null) {
                        libraryBook.delete();
                    }
                }
                NetworkManager.getInstance().removeBookmark(localId);
                break;
            case SYNCHRONISED:
            case UPDATED:
                final LibraryBook libraryBook = getLibraryBook();
                if (libraryBook != null) {
                    libraryBook.delete();
                }
                // Switches to DELETED and recurses once into the DELETED case to make the remote
                // call. If that fails, the DELETED status is saved so a later delete() can retry
                // the remote removal.
                status = SyncStatus.DELETED;
                if (delete(link)) {
                    break;
                }
                save();
                result = false;
                break;
            case DELETED:
                // The local row is removed only if the remote request throws no
                // ZLNetworkException; the response content is not inspected.
                try {
                    final SoapRequest request = new SoapRequest(link, new ParkRequestBuilder("ParkReaderDeleteBookMark")
                            .add("SessionID", link.getTree().getSessionId()).add("BookMarkID", (int)remoteId).toString());
                    request.loadPublication();
                    NetworkManager.getInstance().removeBookmark(localId);
                }  catch (ZLNetworkException e) {
                    result = false;
                }
                break;
            default:
                // Any other status is left unchanged and false is returned.
                result = false;
                break;
        }
        return result;
    }
}
