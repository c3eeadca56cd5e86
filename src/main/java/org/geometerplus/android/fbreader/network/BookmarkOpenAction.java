/*
 * Wraps a network bookmark as a book descriptor for the remote bookmarks activity, with the
 * getters reading straight from the bookmark. Opening first fills an empty note with a fetched
 * article title, then asks the server whether the release may be read. If it may, the bookmark
 * goes to the activity's download path; otherwise a view intent for the release is started. The
 * server query and deletion both go through the activity's parketovskaLinka, which also supplies
 * the session id.
 */
package org.geometerplus.android.fbreader.network;

import android.content.Intent;
import android.net.Uri;

import java.util.Date;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.library.BookInfo;
import org.geometerplus.fbreader.library.ParkIssueInfo;
import org.geometerplus.fbreader.network.NetworkBookmark;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

class BookmarkOpenAction extends BookDescriptor {
  public BookmarkOpenAction(RemoteBookmarksActivity activity, NetworkBookmark bookmark) {
    this.activity = activity;
    this.bookmark = bookmark;
  }

  @Override
  public String getSummary() {
    return bookmark.text;
  }

  @Override
  public void open() {
    final NetworkBookmark bookmark = this.bookmark;
    try {
      // Only an empty note triggers a title fetch, and a network failure here is swallowed so
      // opening still goes ahead with the old note.
      if ("".equals(bookmark.note)) {
        try {
          bookmark.note = activity.fetchArticleTitle(bookmark);
          bookmark.save();
        } catch (ZLNetworkException ignored) {
        }
      }
      // A network failure during this check is caught below and reported as cannotOpenBook, so
      // nothing is opened.
      if (isPurchased(bookmark.releaseGuid)) {
        RemoteBookmarksActivity.downloadBook(activity, activity.createPresentation(bookmark), false, bookmark);
      } else {
        // The release GUID is wrapped in braces inside the URI. The extras mark this as a purchase
        // started from a bookmark and carry its local id.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("parkru://" + "{" + bookmark.releaseGuid + "}"));
        intent.putExtra("bookmark_purchase", true);
        intent.putExtra("bookmark_id", bookmark.localId);
        activity.startActivity(intent);
      }
    } catch (ZLNetworkException e) {
      UIUtil.showErrorMessage(activity.getApplicationContext(),
        "cannotOpenBook");
      return;
    }
  }

  // The release can be opened if the user bought it or its source is free
  private boolean isPurchased(String article) throws ZLNetworkException {
    // Sends the current session id and the given GUID, then loads the parsed response.
    final ApiResponse getUserReleaseInfo = new SoapRequest(activity.parketovskaLinka,
      new ParkRequestBuilder("ParkReaderGetUserReleaseInfo")
        .addParameter("SessionID", activity.parketovskaLinka.getTree().getSessionId())
        .addParameter("ReleaseGUID", article).toString()).loadPublication();
    boolean purchased = false;
    // Any response other than a JSON object leaves the result false.
    if (getUserReleaseInfo instanceof JsonObject) {
      final JsonString Purchased = new JsonString("Purchased");
      final JsonString SourceIsFree = new JsonString("SourceIsFree");
      final ApiResponse objPurchased = ((JsonObject) getUserReleaseInfo).get(Purchased);
      final ApiResponse objSourceIsFree = ((JsonObject) getUserReleaseInfo).get(SourceIsFree);
      // A flag counts only if it is a number equal to 1, so a missing key or a string value reads
      // as false. For example, Purchased=0 and SourceIsFree=1 gives true.
      final boolean isPurchased = objPurchased instanceof JsonNumber && ((JsonNumber) objPurchased).getValue() == 1;
      final boolean isSourceFree = objSourceIsFree instanceof JsonNumber && ((JsonNumber) objSourceIsFree).getValue() == 1;
      purchased = isPurchased || isSourceFree;
    }
    return purchased;
  }

  @Override
  void delete() {
    this.bookmark.delete(activity.parketovskaLinka);
  }

  @Override BookInfo getBook() {
    // The two remaining BookInfo fields are left as empty strings.
    return new BookInfo(bookmark.releaseGuid, bookmark.title, "", "");
  }

  @Override Date getDate() {
    return this.bookmark.date;
  }

  @Override String getTitle() {
    return this.bookmark.title;
  }

  @Override String getDescription() {
    return this.bookmark.citation;
  }

  @Override Long getId() {
    return this.bookmark.remoteId;
  }

  @Override ParkIssueInfo getLibraryCard() {
    return new ParkIssueInfo(bookmark.releaseGuid, bookmark.title, bookmark.issueNumber, bookmark.bookTitle);
  }

  final RemoteBookmarksActivity activity;
  private NetworkBookmark bookmark;
}
