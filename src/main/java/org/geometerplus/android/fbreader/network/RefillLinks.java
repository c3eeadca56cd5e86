/*
 * Static helpers for account refilling and credential restore around a network link. Browser
 * refill is offered when the link has a refillAccount URL or an app handles the browser-refill
 * action on the main URL; SMS refill is offered when an app handles the SMS action. Starting a
 * refill opens the refill URL with the account name filled in, or else fires the action intent
 * with the auth manager's parameters as extras. restoreCredentials reloads the account from intent
 * extras and logs out if that reload fails.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

abstract class RefillLinks {
	private static boolean canBeStarted(Activity activity, String action,
			String url) {
		// A link with no main URL is never startable.
		if (url == null) {
			return false;
		}
		final boolean showWeb = false;
		return org.geometerplus.android.util.PackageUtil.canBeStarted(activity,
				new Intent(action, Uri.parse(url)), showWeb);
	}

	static void restoreCredentials(
			NetworkAuthenticationManager authManager, Intent credentialsIntent)
			throws ZLNetworkException {
		String login = credentialsIntent
				.getStringExtra("userName");
		String password = credentialsIntent
				.getStringExtra("litres:sid");
		// Credentials are set even when empty; the reload is only tried when both login and
		// password are non-empty.
		authManager.setCredentials(login, password);
		if (login.length() > 0 && password.length() > 0) {
			try {
				authManager.reload();
			} catch (ZLNetworkException e) {
				// The user is logged out before the error is passed on, so callers still receive
				// it.
				authManager.logout();
				throw e;
			}
		}
	}

	static boolean hasRefillOption(Activity activity,
			NetworkContext link) {
		return hasBrowserRefill(activity, link)
				|| hasSmsRefill(activity, link);
	}

	static boolean hasSmsRefill(Activity activity, NetworkContext link) {
		return canBeStarted(activity, "android.fbreader.action.NETWORK_LIBRARY_SMS_REFILLING",
				link.getUrl("main"));
	}

	private static void startRefillIntent(Activity activity,
			NetworkContext link, String action) {
		try {
			Intent intent = new Intent(
					action,
					Uri.parse(link.getUrl("main")));
			NetworkAuthenticationManager authManager = link
					.getAuthenticationManager();
			// Without an auth manager, the intent carries only the action and the URL.
			if (authManager != null) {
				for (Map.Entry<String, String> entry : authManager
						.getParameters().entrySet()) {
					intent.putExtra(entry.getKey(), entry.getValue());
				}
			}
			// If no app handles the action, the ActivityNotFoundException below is swallowed and
			// nothing happens.
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	static void startSmsRefill(Activity activity,
			NetworkContext link) {
		startRefillIntent(activity, link,
				"android.fbreader.action.NETWORK_LIBRARY_SMS_REFILLING");
	}

	static boolean hasBrowserRefill(Activity activity,
			NetworkContext link) {
		// A refillAccount URL alone is enough; the intent check only runs without one.
		return link.getUrl("refillAccount") != null
				|| canBeStarted(activity, "android.fbreader.action.NETWORK_LIBRARY_BROWSER_REFILLING",
						link.getUrl("main"));
	}

	static void startRefill(Activity activity,
			NetworkContext link) {
		String url = link.getUrl("refillAccount");
		if (url != null) {
			String accountName = link.getAuthenticationManager().getAccountName();
			if (accountName != null) {
				// The text login in the refill URL is replaced by the account name through
				// StringUtil.replace.
				url = org.geometerplus.zlibrary.core.util.StringUtil.replace(url, "login", accountName);
			}
			openUrl(activity, url);
		} else {
			startRefillIntent(activity, link,
					"android.fbreader.action.NETWORK_LIBRARY_BROWSER_REFILLING");
		}
	}

	static void openUrl(Context context, String url) {
		if (url == null) {
			return;
		}
		// The URL is passed through NetworkLibrary.rewriteUrl before a view intent opens it.
		url = org.geometerplus.fbreader.network.NetworkLibrary.getInstance()
				.rewriteUrl(url, true);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}
}
