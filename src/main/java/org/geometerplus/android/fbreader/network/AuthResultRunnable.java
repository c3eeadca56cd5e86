/*
 * Completes an authorization started by AuthorizeFragmentRunnable: when the intent has a
 * runnableHash extra, the matching entry is taken out of the shared pendingRunnables table and
 * run, and then the activity finishes.
 */
package org.geometerplus.android.fbreader.network;

class AuthResultRunnable implements Runnable {
    final AuthorizeFragmentRunnable parent;

    AuthResultRunnable(AuthorizeFragmentRunnable task) {
        this.parent = task;
    }

    public void run() {
        if (this.parent.intent.hasExtra("runnableHash")) {
            int hash = this.parent.intent.getIntExtra("runnableHash", 0);
            // Removing instead of reading means each pending runnable runs at most once; an absent
            // entry is skipped.
            Runnable task = (Runnable) WebAuthenticationActivity.pendingRunnables.remove(Integer.valueOf(hash));
            if (task != null) {
                task.run();
            }
        }
        this.parent.activity.finish();
    }
}
