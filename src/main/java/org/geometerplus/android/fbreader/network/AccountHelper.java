package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.content.Intent;

import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * The account of a catalog's network: whether it is signed in, and the result of an account
 * screen (the network named by the extra LinkName reloads its account).
 */
class AccountHelper {
	static boolean isAccountReady(Activity activity, NetworkContext link) {
		final NetworkAuthenticationManager manager = link.getAuthenticationManager();
		return manager != null && manager.isAuthorised();
	}

	static void processResult(String url, Intent data) throws ZLNetworkException {
		final NetworkContext link = NetworkLibrary.getInstance().getLink(data.getStringExtra("LinkName"));
		if (link != null && url.equals(link.getUrl()) && link.getAuthenticationManager() != null) {
			link.getAuthenticationManager().reload();
		}
	}
}
