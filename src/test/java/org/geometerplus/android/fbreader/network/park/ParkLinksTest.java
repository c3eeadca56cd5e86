package org.geometerplus.android.fbreader.network.park;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.network.BookDownloaderService;
import org.geometerplus.android.fbreader.network.StubStore;
import org.geometerplus.android.fbreader.network.WebAuthenticationActivity;
import org.geometerplus.fbreader.network.NetworkManager;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.parkreader.R;

import stubs.server.Balances;
import stubs.server.StoreServer;

/**
 * parkru:// links and the account refill against the stub store server (the JVM proxy puts it
 * behind the app's fixed hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class ParkLinksTest {
	/**
	 * Runs once after all tests: it stops the stub server and removes the proxy system properties,
	 * so the proxy used to reach the stub store does not carry over to other test classes in the
	 * same JVM.
	 */
	@AfterClass
	public static void stopServer() {
		StoreServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void startServer() throws Exception {
		// StubStore.start runs before each test, and the logout after it makes each test start
		// signed out, whatever an earlier test left in the account.
		StubStore.start();
		account().logout();
	}

	private static ParkReaderAuthenticationManager account() {
		// Every helper and test goes through this manager, so a sign-in made by one call stays in
		// effect for the calls that follow in the same test.
		return ParkLink.getInstance().getTree();
	}

	private static void signIn() throws Exception {
		account().setCredentials("reader@example.org", "reader1");
		// login must return true here, so a bad sign-in fails the test at this line rather than at
		// a later, less telling dialog.
		assertTrue(account().login(false));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 1000 times, each round running pending main-looper tasks and then sleeping
		// 10 ms, so background work gets at least ten seconds to post its result; the assert after
		// the loop fails the test if the condition never held.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The newest dialog that is not a wait message, once it shows. */
	private static AlertDialog dialog() throws InterruptedException {
		// Runs the looper first, so a dialog posted by the click just before this call is already
		// shown when the check starts.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> {
			final Dialog d = ShadowDialog.getLatestDialog();
			// Progress dialogs are skipped because they are wait messages; only the question or
			// error shown after them counts.
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static Intent nextStarted(Activity activity) throws InterruptedException {
		final Intent[] intent = new Intent[1];
		// The array keeps the intent once it is found, because getNextStartedActivity consumes
		// what it returns; polling it again would give null, and the short circuit stops that from
		// happening.
		waitFor(() -> intent[0] != null || (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return intent[0];
	}

	@Test
	public void refillAmountMustBeAPositiveWholeNumberThenTheAdminUrlOpens() throws Exception {
		signIn();
		final ParkRefillingActivity activity = Robolectric.buildActivity(ParkRefillingActivity.class,
			new Intent().putExtra("park:sid", account().getSessionId())).setup().get();
		// "abc" is not a number and "0" is not greater than zero; each must raise the same error,
		// which is then dismissed so the refill dialog can take the next try.
		for (String wrong : new String[] { "abc", "0" }) {
			((EditText)activity.dialog.findViewById(R.id.refill_amount)).setText(wrong);
			activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			final AlertDialog error = dialog();
			assertEquals("Enter a whole amount greater than zero", message(error));
			error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		((EditText)activity.dialog.findViewById(R.id.refill_amount)).setText("100");
		activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent view = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Compared with the manager's own getUserAdminUrl(100) so the host is not fixed in the
		// test, while the suffix check pins how the amount is passed.
		assertEquals(account().getUserAdminUrl(100), view.getDataString());
		assertTrue(view.getDataString().endsWith("&amount=100"));
		assertTrue(activity.isFinishing());
	}

	/** As a browser opens a link: an implicit VIEW intent, resolved by the package manager. */
	private static ParkSchemeHandler open(String link) throws Exception {
		// The browsable category and MATCH_DEFAULT_ONLY match how a browser resolves a link; the
		// assert then requires the matching activity to be exported, since a browser cannot start
		// one that is not.
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		final ActivityInfo handler = RuntimeEnvironment.getApplication().getPackageManager()
			.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
		assertTrue(handler.exported);
		// asSubclass fails at once if the link resolves to an activity that is not a
		// ParkSchemeHandler.
		return Robolectric.buildActivity(Class.forName(handler.name).asSubclass(ParkSchemeHandler.class), intent).setup().get();
	}

	/** The download the link started, run as the host would; gives the reader's intent. */
	private static Intent downloadAndOpen(ParkSchemeHandler activity) throws Exception {
		final Intent[] download = new Intent[1];
		// Works like nextStarted, but for the service intent the handler started to download the
		// issue.
		waitFor(() -> download[0] != null || (download[0] = shadowOf(activity).getNextStartedService()) != null);
		// the host's part: Robolectric starts no service
		Robolectric.buildService(BookDownloaderService.class, download[0]).create().startCommand(0, 1);
		// After the download the handler must start FBReader on a file that exists on disk and
		// then finish itself.
		final Intent reader = nextStarted(activity);
		assertEquals(FBReader.class.getName(), reader.getComponent().getClassName());
		assertTrue(new java.io.File(reader.getData().getPath()).isFile());
		assertTrue(activity.isFinishing());
		return reader;
	}

	/** The second link to an issue bought through its first one opens it with no question. */
	private static void openAgainWithoutAQuestion(String link) throws Exception {
		// Counts the dialogs shown so far, so only those raised by this second opening are
		// checked.
		final int shown = ShadowDialog.getShownDialogs().size();
		downloadAndOpen(open(link));
		for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
			// Progress dialogs and alert dialogs with no message pass; any dialog with a message,
			// such as the purchase question, fails.
			assertTrue(d instanceof ProgressDialog || TextUtils.isEmpty(shadowOf((AlertDialog)d).getMessage()));
		}
	}

	@Test
	public void boughtIssueLinkIsDownloadedAndOpenedAndItsNextLinkOpensAtOnce() throws Exception {
		signIn();
		// The link writes the GUID in lower case, while the cached book's id comes back in upper
		// case.
		final ParkSchemeHandler activity = open("parkru://{r104-0002}");
		final AlertDialog question = dialog();
		// A free issue still goes through the purchase question, with a price of 0.
		assertEquals("Buy Community Bulletin 2/2024-01-14 for 0 RUB?", message(question));
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent reader = downloadAndOpen(activity);
		// known to the cache, as a bookmark the reader makes in it needs
		assertEquals("R104-0002", NetworkManager.getInstance().getNetworkBook(reader.getData().getPath()).id);
		openAgainWithoutAQuestion("parkru://{r104-0002}");

		// The priced issue needs money, so the stub balance is raised before the same purchase,
		// download and reopen checks run for it.
		Balances.setBalance("reader@example.org", 500);
		final ParkSchemeHandler priced = open("parkru://{R101-0002}");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		downloadAndOpen(priced);
		openAgainWithoutAQuestion("parkru://{R101-0002}");
	}

	@Test
	public void pricedIssueWithoutMoneyEndsInTheRefillWhoseBrowserChoiceOpensTheRefillPage() throws Exception {
		signIn();
		// With no balance set, confirming the purchase gives the not-enough-money error, and
		// dismissing that leads to a list dialog.
		final ParkSchemeHandler activity = open("parkru://{R101-0002}");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final AlertDialog noMoney = dialog();
		assertEquals("Not enough money on the account", message(noMoney));
		noMoney.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Item 0 of that list is the browser choice; it opens the admin page with no amount
		// parameter.
		shadowOf(dialog()).clickOnItem(0);
		final Intent view = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://tools.bookapp.example/mobile-room/user_admin", view.getDataString());
	}

	@Test
	public void signedOutLinkPromptsToSignIn() throws Exception {
		// No signIn: the setup left the account signed out, so the handler asks the user to sign
		// in before any purchase.
		final ParkSchemeHandler activity = open("parkru://{R101-0002}");
		final AlertDialog prompt = dialog();
		assertEquals("Sign in to buy this issue.", message(prompt));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(WebAuthenticationActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void malformedLinkFinishesQuietly() throws Exception {
		// finish() in onCreate: Android goes on to onDestroy, so only onCreate runs here
		final ParkSchemeHandler activity = Robolectric.buildActivity(ParkSchemeHandler.class,
			new Intent(Intent.ACTION_VIEW, Uri.parse("parkru://{}"))).create().get();
		assertTrue(activity.isFinishing());
		// An empty pair of braces gives no dialog at all, not even a wait message.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
