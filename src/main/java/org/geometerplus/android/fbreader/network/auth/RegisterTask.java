/*
 * Runs the registration call and reports the outcome to RegisterPage's handler. A network error
 * logs out and posts -2 with the exception message. Success logs out, posts 1 and sends a
 * registration analytics event. A plain false posts -1 with the localized failure text.
 */
package org.geometerplus.android.fbreader.network.auth;

import org.geometerplus.android.fbreader.network.AnalyticsTracker;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

class RegisterTask implements Runnable {
	final RegisterPage page;
	final ParkReaderAuthenticationManager account;
	final String email;
	final String password;

	RegisterTask(RegisterPage page, ParkReaderAuthenticationManager account, String email, String password) {
		this.page = page;
		this.account = account;
		this.email = email;
		this.password = password;
	}

	@Override
	public void run() {
		boolean registrationSuccessfully;
		try {
			registrationSuccessfully = account.registerUser(email, password);
		} catch (ZLNetworkException e) {
			// On failure the account is logged out before the message is queued, and nothing else
			// runs.
			e.log();
			account.logout();
			page.handler.sendMessage(page.handler.obtainMessage(-2,
					e.getMessage()));
			return;
		}
		if (registrationSuccessfully) {
			// the account site knows only its own sign-in: the user signs in there, as the
			// success text says
			account.logout();
			// The success message is queued before the analytics call, so its handling does not
			// wait on that call.
			page.handler.sendMessage(page.handler.obtainMessage(1));
			AnalyticsTracker analytics = new AnalyticsTracker();
			analytics.sendRegistration(email);
		} else {
			// Read from the page's resource on this task's thread; the text is passed as the
			// message object.
			String message = page.resource.getResource("registrationFail").getValue();
			page.handler.sendMessage(page.handler.obtainMessage(-1, message));
		}
	}
}
