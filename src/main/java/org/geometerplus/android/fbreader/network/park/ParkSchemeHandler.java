/*
 * Handles a link whose host is a release id in braces and takes the user through login, issue
 * lookup, purchase, download and opening of that periodical issue. onCreate parses the id.
 * onResume either waits for the shared auth session through a static AuthManager or calls
 * onLibraryLoaded at once, and that method prompts for login or starts the lookup. loadReleaseInfo
 * and findRemoteIssue fill issue and remoteIssue from the NetworkManager store or from SOAP
 * requests. confirmPurchase and askBookmarkPurchase ask the user, startPurchase creates issueItem,
 * and startDownload and openIssue depend on it. The state fields are volatile, so a value written
 * on one thread is visible on others.
 */
package org.geometerplus.android.fbreader.network.park;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;

import org.geometerplus.android.fbreader.network.AuthManager;
import org.geometerplus.android.fbreader.network.AuthSessionManager;
import org.geometerplus.android.fbreader.network.BookDownloaderService;
import org.geometerplus.android.fbreader.network.ItemActionProvider;
import org.geometerplus.android.fbreader.network.NetworkTreeActions;
import org.geometerplus.android.fbreader.network.NetworkUpdateListener;
import org.geometerplus.android.fbreader.network.RemoteBookmarksActivity;
import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.library.ParkIssueInfo;
import org.geometerplus.fbreader.network.AuthInfo;
import org.geometerplus.fbreader.network.BookStorage;
import org.geometerplus.fbreader.network.CurrencyUtils;
import org.geometerplus.fbreader.network.NetworkBook;
import org.geometerplus.fbreader.network.NetworkBookmark;
import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.fbreader.network.NetworkManager;
import org.geometerplus.fbreader.network.NetworkPublication;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.fbreader.network.sources.periodicals.PeriodicalReleaseItem;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.json.IntResultResponse;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;
import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.core.util.StringUtil;
import org.geometerplus.zlibrary.ui.android.library.CrashHandler;

public class ParkSchemeHandler extends Activity implements NetworkUpdateListener {

	/**
	 * True when the local store reports the issue as held by the current user; set only for a
	 * cached book that already has a price.
	 */
	private volatile boolean alreadyOwned;

	/**
	 * Bookmark to open after a bookmark purchase; 0 when the intent has no bookmark_id extra.
	 */
	private volatile long bookmarkId;

	/**
	 * Release being bought; loadReleaseInfo sets it only once the book has a price.
	 */
	volatile NetworkBook issue;

	/**
	 * Publication the release belongs to; its title and description go into the purchase question
	 * and into issueItem.
	 */
	volatile NetworkPublication remoteIssue;

	/**
	 * Built by startPurchase; startDownload and openIssue read it, so they must run after it.
	 */
	volatile AuthInfo issueItem;

	/**
	 * Whether the current user already bought the release, from the server answer or from the
	 * local store.
	 */
	volatile boolean purchased;

	volatile boolean bookmarkPurchase;

	/**
	 * Upper-cased id taken from between the braces of the link host.
	 */
	String releaseId;

	ZLResource resource;

	NetworkContext link;

	/**
	 * Static, so one AuthManager outlives a single instance of this activity and is reattached to
	 * each new one in onResume until the session is initialized.
	 */
	private static AuthManager authHandler;

	/**
	 * Nothing is needed here; the work starts in onLibraryLoaded.
	 */
	@Override
	public void onInitialized() {
		// empty
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		final Intent intent = getIntent();
		final Uri uri = intent.getData();
		
		if (uri == null) {
			finish();
		} else {
			final String host = uri.getHost();
			if (host == null
					|| !host.startsWith("{")
					|| !host.endsWith("}")) {
				finish();
			} else {
				releaseId = host.substring(1,
						host.length() - 1);
				if (releaseId.length() == 0) {
					finish();
				} else {
					releaseId = releaseId.toUpperCase();
					bookmarkPurchase = intent.getBooleanExtra(
							"bookmark_purchase", false);
					link = null;
					issue = null;
					purchased = false;
					alreadyOwned = false;
					remoteIssue = null;
					issueItem = null;
					// Bookmark purchases use their own dialog texts and remember which bookmark to
					// open.
					if (bookmarkPurchase) {
						resource = ZLResource.resource("dialog").getResource(
								"parkBookmarkPurchaseBox");
						bookmarkId = intent.getLongExtra("bookmark_id", 0);
					} else {
						resource = ZLResource.resource("dialog").getResource(
								"parkDirectPurchaseBox");
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// While the session is still starting, the static AuthManager is attached to null in place
		// of this activity.
		if (!AuthSessionManager.getInstance().isInitialized() && authHandler != null) {
			authHandler.attach(null, null);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the shared session is not ready, the AuthManager is created and started once and
		// later only reattached; when it is ready the library step runs at once.
		if (!AuthSessionManager.getInstance().isInitialized()) {
			if(authHandler == null){
				authHandler = new AuthManager(this, this);
				authHandler.start();
			} else {
				authHandler.attach(this, this);
			}
		} else {
			onLibraryLoaded();
			onInitialized();
		}
	}

	@Override
	public void onLibraryLoaded() {
		link = NetworkLibrary.getInstance().getLink("park.ru");
		if (link == null) {
			finish();
		} else {
			final NetworkAuthenticationManager mgr = link.getAuthenticationManager();
			if (mgr == null) {
				finish();
			} else {
				// A false result from loginSafely(false) leads to the authentication prompt;
				// otherwise the issue lookup starts.
				if (!mgr.loginSafely(false)) {
					showAuthPrompt();
				} else {
					retrieveIssueInfo();
				}
			}
		}
	}

	final void showAuthPrompt() {
		final DialogInterface.OnClickListener listener = new AuthClickListener(this);
		final ZLResource buttonResource = ZLResource.resource("dialog").getResource("button");
		new AlertDialog.Builder(this)
			.setTitle(resource.getResource("title").getValue())
			.setMessage(resource.getResource("authenticationPrompt").getValue())
			.setIcon(0)
			.setPositiveButton(buttonResource.getResource("ok").getValue(), listener)
			.setNegativeButton(buttonResource.getResource("cancel").getValue(), listener)
			.setOnCancelListener(new RefillCancelListener(this,
				listener)).create().show();
	}

	final void retrieveIssueInfo() {
		final IssueInfoHandler handler = new IssueInfoHandler(this);
		// Runs IssueInfoLoader with its IssueInfoHandler while the retrieveIssueInfo wait message
		// is shown.
		UIUtil.runWithMessage("retrieveIssueInfo", new IssueInfoLoader(this,
				handler), this);
	}

	/**
	 * Fills issue for releaseId, using the book cached by NetworkManager when there is one and
	 * otherwise building it from two SOAP calls. Returns true only when the book was built from
	 * server responses; a cached book gives false even though issue may be set. Any request can
	 * throw ZLNetworkException.
	 */
	final boolean loadReleaseInfo() throws ZLNetworkException {
		final ParkReaderAuthenticationManager mgr = (ParkReaderAuthenticationManager) link.getAuthenticationManager();
		final String sid = mgr.getSessionId();
		final int userId = mgr.getUserId();
		boolean result = false;
		purchased = false;
		alreadyOwned = false;
		final NetworkManager networkMgr = NetworkManager.getInstance();
		NetworkBook book = networkMgr.loadIssue(releaseId);
		// Not cached: the release info and the user's release info are both fetched; if either
		// answer is not a JSON object, book stays null and the method returns false.
		if (book == null) {
			final SoapRequest infoRequest = new SoapRequest(link, new ParkRequestBuilder("ParkReaderGetReleaseInfo")
					.addParameter("ReleaseGUID", releaseId).toString());
			ApiResponse infoResponse = infoRequest.loadPublication();
			final SoapRequest accountInfoRequest = new SoapRequest(link, new ParkRequestBuilder(
					"ParkReaderGetUserReleaseInfo").addParameter("SessionID",
					sid).addParameter("ReleaseGUID", releaseId).toString());
			ApiResponse accountInfoResponse = accountInfoRequest.loadPublication();
			if (infoResponse instanceof JsonObject) {
				// The release info is keyed by the release id, so the inner object is taken before
				// its fields are read.
				infoResponse = (ApiResponse) ((JsonObject) infoResponse)
						.get(new JsonString(releaseId));
				if (infoResponse instanceof JsonObject
						&& accountInfoResponse instanceof JsonObject) {
					final JsonString publishDateKey = new JsonString(
							"PublishDate");
					final JsonString releaseNumKey = new JsonString(
							"ReleaseNum");
					final JsonString purchasedKey = new JsonString(
							"Purchased");
					final JsonString sourceIdKey = new JsonString(
							"SourceID");
					final JsonString coverKey = new JsonString(
							"Cover");
					final JsonString max_iconKey = new JsonString(
							"max_icon");
					final JsonObject infoObject = (JsonObject) infoResponse;
					final JsonObject accountInfoObject = (JsonObject) accountInfoResponse;
					accountInfoResponse = (ApiResponse) accountInfoObject.get(purchasedKey);
					infoResponse = (ApiResponse) infoObject.get(publishDateKey);
					final ApiResponse releaseNumResponse = (ApiResponse) infoObject.get(releaseNumKey);
					final ApiResponse sourceIdResponse = (ApiResponse) infoObject.get(sourceIdKey);
					String cover = "";
					final ApiResponse coverResponse = (ApiResponse) infoObject.get(coverKey);
					// cover keeps the empty string unless Cover.max_icon is a JSON string, which
					// is then rewritten with the replacement shown.
					if (coverResponse instanceof JsonObject) {
						final ApiResponse max_iconResponse = (ApiResponse) ((JsonObject)coverResponse).get(max_iconKey);
						if (max_iconResponse instanceof JsonString) {
							cover = StringUtil.replace(((JsonString)max_iconResponse).getValue(), "s", "1b");
						}
					}
					// All four fields must have the expected JSON types; otherwise book stays null
					// and the method returns false.
					if (accountInfoResponse instanceof JsonNumber
							&& infoResponse instanceof JsonString
							&& releaseNumResponse instanceof JsonString
							&& sourceIdResponse instanceof JsonNumber) {
						book = new NetworkBook(releaseId,
								((JsonNumber)sourceIdResponse).getValue(),
								((JsonString)releaseNumResponse).getValue(),
								((JsonString) infoResponse).getValue(),
								cover, null);
						result = true;
						// Counts as purchased only for a logged-in user (userId other than -1)
						// with a nonzero Purchased value.
						if (userId != -1
								&& ((JsonNumber)accountInfoResponse).getValue() != 0) {
							purchased = true;
						}
					}
				}
			}
			if (book == null) {
				return false;
			}
		}
		// A book without a price, new or cached, gets one from ParkReaderGetReleaseCost; if that
		// answer holds no integer under the release id, issue is not set. A cost of 150 becomes
		// CurrencyUtils.format("150", "RUB"), stored on the book and in NetworkManager.
		if (book.price == null) {
			final SoapRequest priceRequest = new SoapRequest(link,
					new ParkRequestBuilder("ParkReaderGetReleaseCost").addParameter(
							"SessionID", sid).addParameter("ReleaseGUID",
							releaseId).toString());
			final ApiResponse priceResponse = priceRequest.loadPublication();
			if (priceResponse instanceof JsonObject) {
				final ApiResponse costResponse = (ApiResponse) ((JsonObject) priceResponse).get(new JsonString(
						releaseId));
				if (costResponse instanceof IntResultResponse) {
					final IntResultResponse intResponse =
						(IntResultResponse) costResponse;
					book.price = CurrencyUtils.format(
							String.valueOf(intResponse.getValue()),
							"RUB"
					);
					networkMgr.setIssuePrice(releaseId, book.price);
					issue = book;
				}
			}
		} else {
			// Cached with a price: ownership comes from the local store instead of the server, and
			// only for a logged-in user.
			issue = book;
			if (userId != -1) {
				purchased = networkMgr.isIssuePurchased(userId, releaseId);
				alreadyOwned = networkMgr.isIssueHolded(userId, releaseId);
			}
		}
		return result;
	}

	/**
	 * Sets remoteIssue from the local store or, failing that, from the server. Returns true only
	 * for a server result, so a cache hit yields false while remoteIssue is set; without an issue
	 * nothing happens.
	 */
	final boolean findRemoteIssue() throws ZLNetworkException {
		boolean result = false;
		if (issue != null) {
			remoteIssue = NetworkManager.getInstance().loadPublication(issue.sourceId);
			if (remoteIssue == null) {
				remoteIssue =
					((ParkReaderAuthenticationManager) link.getAuthenticationManager())
							.loadPublicationInfo(issue.sourceId);
				result = remoteIssue != null;
			}
		}
		return result;
	}

	final void askBookmarkPurchase() {
		// BookmarkPurchaseClickListener takes the answer, and a cancel counts as the negative
		// button.
		final DialogInterface.OnClickListener listener = new BookmarkPurchaseClickListener(this);
		final ZLResource buttonResource = ZLResource.resource("dialog").getResource("button");
		new AlertDialog.Builder(this)
			.setTitle(resource.getResource("title").getValue())
			.setMessage(resource.getResource("question_bookmark").getValue())
			.setIcon(0)
			.setPositiveButton(buttonResource.getResource("ok").getValue(), listener)
			.setNegativeButton(buttonResource.getResource("cancel").getValue(), listener)
			.setOnCancelListener(new RefillCancelListener(this, listener)).create().show();
	}

	final void confirmPurchase() {
		// Needs remoteIssue and a priced issue. For title T, number 12 and publish date D the name
		// is "T 12/D"; it replaces %s1, the price replaces %s2, and any double period becomes one.
		final String issueName = remoteIssue.title + " " + issue.number + "/" + issue.publishDate;
		final DialogInterface.OnClickListener listener = new PurchaseClickListener(this);
		final ZLResource buttonResource = ZLResource.resource("dialog").getResource("button");
		new AlertDialog.Builder(this)
			.setTitle(resource.getResource("title").getValue())
			.setMessage(resource.getResource("question").getValue()
					.replace("%s1", issueName).replace("%s2", issue.price)
					.replace("..", ".")).setIcon(0).setPositiveButton(
					buttonResource.getResource("ok").getValue(), listener)
			.setNegativeButton(
					buttonResource.getResource("cancel").getValue(), listener)
			.setOnCancelListener(new RefillCancelListener(this,
					listener)).create().show();
	}

	final void startPurchase() {
		// issueItem carries the purchased and alreadyOwned flags from loadReleaseInfo;
		// PurchaseRunner then runs with PurchaseCallback as its listener under the purchaseIssue
		// wait message.
		issueItem = new PeriodicalReleaseItem(link, remoteIssue.title,
				remoteIssue.description, purchased, alreadyOwned, issue);
		final NetworkAuthenticationManager mgr = link.getAuthenticationManager();
		final PurchaseCallback listener = new PurchaseCallback(this,
				mgr);
		UIUtil.runWithMessage("purchaseIssue",
				new PurchaseRunner(this, mgr, listener), this);
	}

	final void startDownload() {
		// Kept with its purchase, so that a bookmark made in the downloaded issue finds it and the
		// next link to it opens it without asking.
		final NetworkManager networkMgr = NetworkManager.getInstance();
		networkMgr.keepIssue(remoteIssue, issue);
		networkMgr.savePurchasedIssues(((ParkReaderAuthenticationManager) link.getAuthenticationManager()).getUserId(), Collections.singletonList(issue.id));
		// When issueItem has no link for 1, nothing more happens, though the issue has already
		// been kept and saved above.
		final BookStorage reference = issueItem.getLink(1);
		if (reference != null) {
			String sslCert = null;
			final String url = reference.url;
			// Stays -1 unless the manager is a ParkReaderAuthenticationManager; sslCert is the
			// manager's name, or null without a manager.
			int xorBase = -1;
			if (link.getAuthenticationManager() != null) {
				final NetworkAuthenticationManager mgr = link.getAuthenticationManager();
				sslCert = mgr.name;
				if (mgr instanceof ParkReaderAuthenticationManager) {
					final ParkReaderAuthenticationManager parkMgr = (ParkReaderAuthenticationManager) mgr;
					xorBase = parkMgr.getUserIdValue();
				}
			}
			final View layout = getLayoutInflater().inflate(
					R.layout.download_progress_layout, null);
			// setCancelable(false): the back key cannot close the progress dialog.
			final AlertDialog progressDialog = new AlertDialog.Builder(
					this).setView(layout).setCancelable(false)
					.create();
			final ZLResource boxResource = ZLResource.resource("dialog").getResource(
					"downloadingFileBox");
			final StringBuilder builder = new StringBuilder();
			// Joined as "title number/date" and put into %s of the message:issue text.
			builder.append(issueItem.title).append(" ").append(issueItem.issueNumber).append("/").append(issueItem.issueDate);
			((TextView) layout.findViewById(R.id.progress_title)).
					setText(boxResource.getResource("message:issue").getValue().replace("%s",
					builder.toString()));
			final String fileSizeText = boxResource.getResource("fileSizeText")
					.getValue();
			final ProgressBar progressBar = (ProgressBar) layout
					.findViewById(R.id.progress);
			final TextView percentView = (TextView) layout
					.findViewById(R.id.progress_percent);
			final TextView numberView = (TextView) layout
					.findViewById(R.id.progress_number);
			DownloadProgressListener listener =
				new DownloadProgressListener(this, url, progressDialog, progressBar, percentView,
							numberView, fileSizeText, layout);
			// The progress listener is registered under the issue id before the download service
			// is started.
			AuthSessionManager.getInstance().submit(
					issue.id, listener);
			// The service gets the URL, format, clean URL, title, certificate name, xorBase,
			// category issue, notifications off and a ParkIssueInfo for the issue.
			startService(new Intent(
					Intent.ACTION_VIEW, Uri.parse(url),
					this.getApplicationContext(),
					BookDownloaderService.class).putExtra(
					"org.geometerplus.android.fbreader.network.BookFormat",
					reference.format).putExtra(
					"org.geometerplus.android.fbreader.network.ReferenceType",
					1).putExtra(
					"org.geometerplus.android.fbreader.network.CleanURL",
					reference.getCleanUrl()).putExtra(
					"org.geometerplus.android.fbreader.network.Title",
					issueItem.title).putExtra(
					"org.geometerplus.android.fbreader.network.SSLCertificate",
					sslCert).putExtra(
					"org.geometerplus.android.fbreader.network.TargetCategoryKey",
					"issue").putExtra(
					"org.geometerplus.android.fbreader.network.ShowNotifications",
					false).putExtra(
					"org.geometerplus.android.fbreader.network.XorBase",
					xorBase).putExtra(
					"org.geometerplus.android.fbreader.network.ParkIssueInfoKey",
					new ParkIssueInfo(
							issueItem.id, issueItem.title,
							issueItem.issueNumber, issueItem.issueDate)));
		}
	}

	final void openIssue() {
		// A bookmark purchase opens the book at the saved bookmark; otherwise the action provider
		// must be NetworkTreeActions, which runs action 3 on the item, and any other provider
		// throws. After opening, the activity finishes.
		if (bookmarkPurchase) {
			final NetworkBookmark bookmark = NetworkManager.getInstance().loadBookmark(
					bookmarkId);
			RemoteBookmarksActivity.openBook(this, issueItem,
					false, bookmark);
		} else {
			final ItemActionProvider actions = AuthSessionManager.getInstance().getActionProvider(
					issueItem);
			if (actions instanceof NetworkTreeActions) {
				actions.runAction(this,
						new AuthenticatedCatalog(issueItem), 3);
			} else {
				throw new RuntimeException("Invalid actions returned for ParkIssueItem");
			}
		}
		finish();
	}
}
