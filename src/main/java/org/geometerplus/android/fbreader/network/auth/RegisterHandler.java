/*
 * Handles the results RegisterTask posts. A message is dropped unless the session manager is
 * initialized. When it is, the network library is invalidated and synchronized and the session
 * refreshed, whatever the result. Then what 1 shows the success text, -1 an inline error, and -2
 * an error message followed by popping the page. Other codes are ignored.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.os.Handler;
import android.os.Message;

import org.geometerplus.android.fbreader.network.AuthSessionManager;
import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.NetworkLibrary;

class RegisterHandler extends Handler {
	final RegisterPage page;

	RegisterHandler(RegisterPage page) {
		this.page = page;
	}

	@Override
	public void handleMessage(Message msg) {
		if (AuthSessionManager.getInstance().isInitialized()) {
			NetworkLibrary netLib = NetworkLibrary.getInstance();
			netLib.invalidate();
			netLib.synchronize();
			AuthSessionManager.getInstance().refresh();

			switch (msg.what) {
				case 1:
					page.showSuccess();
					break;
				case -1:
					page.showError((String) msg.obj);
					break;
				case -2:
					// msg.obj is the network exception's message for -2, and the localized failure
					// text for -1.
					UIUtil.showErrorMessage(page.getActivity(), (String) msg.obj);
					page.activity.getSupportFragmentManager().popBackStack();
					break;
			}
		}
	}
}
