/*
 * Wraps a locally stored LibraryBook bookmark as a BookDescriptor for the remote bookmarks screen.
 * The reading accessors forward to the LibraryBook, while getId, delete and open also ask
 * NetworkManager for a remote bookmark tied to the same local id. Opening resolves the book, may
 * fill an empty note from the server, marks the bookmark opened and starts FBReader at it.
 * Deleting goes through the remote bookmark when one exists, passing it the activity's
 * parketovskaLinka; otherwise only the local record is deleted.
 */
package org.geometerplus.android.fbreader.network;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BookInfo;
import org.geometerplus.fbreader.library.LibraryBook;
import org.geometerplus.fbreader.library.ParkIssueInfo;
import org.geometerplus.fbreader.network.NetworkBookmark;
import org.geometerplus.fbreader.network.NetworkManager;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

class LocalBookmarkEntry extends BookDescriptor {
    /**
     * Not final because open may replace it with the remote bookmark's LibraryBook.
     */
    private LibraryBook libraryBook;
    final RemoteBookmarksActivity activity;

    LocalBookmarkEntry(RemoteBookmarksActivity activity, LibraryBook libraryBook) {
        this.activity = activity;
        this.libraryBook = libraryBook;
    }

    @Override
    public String getSummary() {
        return libraryBook.text;
    }

    @Override
    public void open() {
        final Book libBook = Book.getById(libraryBook.getBookId());
        // If the book cannot be found, a short toast appears and nothing opens.
        if (libBook == null) {
            final ZLResource errorResource = ZLResource.resource("errorMessage");
            Toast.makeText(activity, errorResource.getResource("cannotOpenBook").getValue(), Toast.LENGTH_SHORT).show();
            return;
        }

        // an empty note is fetched from the server before opening
        if ("".equals(libraryBook.note)) {
            final NetworkBookmark remote = NetworkManager.getInstance().loadBookmarkByLocalId(libraryBook.getId());
            // Only a remote bookmark whose version is not -1 is used. A network failure leaves its
            // note unset and unsaved, but the entry still switches to the remote LibraryBook.
            if (remote != null && remote.version != -1) {
                try {
                    remote.note = activity.fetchArticleTitle(remote);
                    remote.save();
                } catch (ZLNetworkException e) {
                }
                libraryBook = remote.getLibraryBook();
            }
        }
        // XorBase comes from the resolved Book, while the bookmark id extra uses libraryBook as it
        // stands after any switch above.
        final int xorBase = libBook.XorBase;
        libraryBook.markAsOpened();
        // FLAG_ACTIVITY_CLEAR_TOP closes activities above a running FBReader in the task so that
        // it receives this intent.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(libBook.File.getPath())), activity.getApplicationContext(), FBReader.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("org.geometerplus.zlibrary.ui.android.library.XorBase", xorBase)
                        .putExtra("org.geometerplus.zlibrary.ui.android.library.Bookmark", libraryBook.getId())
        );
    }

    @Override
    void delete() {
        final NetworkBookmark remote = NetworkManager.getInstance().loadBookmarkByLocalId(libraryBook.getId());
        if (remote != null) {
            remote.delete(activity.parketovskaLinka);
        } else {
            libraryBook.delete();
        }
    }

    @Override
    BookInfo getBook() {
        return libraryBook.getBookInfo();
    }

    @Override
    Date getDate() {
        return libraryBook.getDate(0);
    }

    @Override
    String getTitle() {
        return libraryBook.getTitle();
    }

    @Override
    String getDescription() {
        return libraryBook.description;
    }

    @Override
    Long getId() {
        // NetworkManager is queried again on each call; an entry with no remote bookmark yields
        // Long.MAX_VALUE.
        final NetworkBookmark remote = NetworkManager.getInstance().loadBookmarkByLocalId(libraryBook.getId());
        if (remote != null) {
            return remote.remoteId;
        } else {
            return Long.MAX_VALUE;
        }
    }

    @Override
    ParkIssueInfo getLibraryCard() {
        return libraryBook.getSeries();
    }
}
