/*
 * Checks the login state through the link's authentication manager, then posts an AuthDoneRunnable
 * to the UI thread that carries this runnable's activity and link. Network errors are logged, not
 * thrown, so the UI step is still posted after them.
 */
package org.geometerplus.android.fbreader.network;

import android.util.Log;

import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

class AuthCheckRunnable implements Runnable {
    final WebAuthenticationActivity activity;
    final NetworkContext link;

    AuthCheckRunnable(WebAuthenticationActivity activity, NetworkContext link) {
        this.activity = activity;
        this.link = link;
    }

    public void run() {
        NetworkAuthenticationManager authManager = this.link.getAuthenticationManager();
        try {
            // Only a successful login(true) leads on to the registration check and the reload.
            if (authManager.login(true)) {
                try {
                    if (authManager.isRegistrationSupported()) {
                        authManager.reload();
                    }
                } catch (ZLNetworkException e) {
                    e.report();
                    Log.e("park", "network error", e);
                    // A failed reload after a successful login reports the error and logs the user
                    // out.
                    authManager.logout();
                }
            }
        } catch (ZLNetworkException e) {
            // A failed login is only logged; the hand-off below still follows.
            Log.e("park", "network error", e);
        }
        this.activity.runOnUiThread(new AuthDoneRunnable(this));
    }
}
