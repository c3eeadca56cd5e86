/*
 * Finishes the authentication check on the UI thread. It copies the checked link into the activity
 * and refreshes the shared AuthSessionManager. Then it either runs a saved-state runnable or
 * builds the activity's page set. When it builds, it appends ten page fragments to items, puts
 * each into the fragments map under its getType value, and asks the activity to refresh its list.
 */
package org.geometerplus.android.fbreader.network;

import android.support.v4.app.Fragment;

import java.util.Iterator;

import org.geometerplus.android.fbreader.network.auth.AuthParamsPage;
import org.geometerplus.android.fbreader.network.auth.AuthorizePage;
import org.geometerplus.android.fbreader.network.auth.ChangePasswordPage;
import org.geometerplus.android.fbreader.network.auth.HelpPage;
import org.geometerplus.android.fbreader.network.auth.LogOutPage;
import org.geometerplus.android.fbreader.network.auth.PaymentListPage;
import org.geometerplus.android.fbreader.network.auth.PaymentPage;
import org.geometerplus.android.fbreader.network.auth.ProfilePage;
import org.geometerplus.android.fbreader.network.auth.PromoPage;
import org.geometerplus.android.fbreader.network.auth.RegisterPage;

class AuthDoneRunnable implements Runnable {
    final AuthCheckRunnable parent;

    AuthDoneRunnable(AuthCheckRunnable task) {
        this.parent = task;
    }

    public void run() {
        this.parent.activity.link = this.parent.link;
        AuthSessionManager.getInstance().refresh();
        // A saved-state runnable takes precedence and returns early, so afterAuthRunnable, items
        // and fragments are left untouched.
        if (this.parent.activity.saveStateRunnable != null) {
            this.parent.activity.saveStateRunnable.run();
            return;
        }
        // Once a later authorization completes, this pops the activity's fragment back stack.
        this.parent.activity.afterAuthRunnable = new ReloadAccountRunnable(this);
        this.parent.activity.items.add(new AuthorizePage());
        this.parent.activity.items.add(new RegisterPage());
        this.parent.activity.items.add(new PaymentPage());
        this.parent.activity.items.add(new PromoPage());
        this.parent.activity.items.add(new ProfilePage());
        this.parent.activity.items.add(new PaymentListPage());
        this.parent.activity.items.add(new AuthParamsPage());
        this.parent.activity.items.add(new ChangePasswordPage());
        this.parent.activity.items.add(new HelpPage());
        this.parent.activity.items.add(new LogOutPage());
        // Each item must implement PageFragment and extend Fragment, or the casts throw
        // ClassCastException.
        Iterator it = this.parent.activity.items.iterator();
        while (it.hasNext()) {
            PageFragment item = (PageFragment) it.next();
            this.parent.activity.fragments.put(item.getType(), (Fragment) item);
        }
        this.parent.activity.refreshItems();
    }
}
