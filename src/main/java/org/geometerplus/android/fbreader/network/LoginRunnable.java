/*
 * Logs in through the given authentication manager and runs the follow-up action only when
 * loginSafely(false) reports success; after a failed login the action is not run.
 */
package org.geometerplus.android.fbreader.network;

import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;

class LoginRunnable implements Runnable {
    final AccountRefillDialog dialog;
    final NetworkAuthenticationManager authManager;
    final Runnable action;

    LoginRunnable(AccountRefillDialog dialog, NetworkAuthenticationManager authManager, Runnable action) {
        this.dialog = dialog;
        this.authManager = authManager;
        this.action = action;
    }

    @Override
    public void run() {
        if (authManager.loginSafely(false)) {
            action.run();
        }
    }
}
