/*
 * Pops the top entry of the activity's fragment back stack, reaching the activity through its
 * AuthDoneRunnable and that runnable's AuthCheckRunnable.
 */
package org.geometerplus.android.fbreader.network;

class ReloadAccountRunnable implements Runnable {
    final AuthDoneRunnable parent;

    ReloadAccountRunnable(AuthDoneRunnable task) {
        this.parent = task;
    }

    public void run() {
        this.parent.parent.activity.getSupportFragmentManager().popBackStack();
    }
}
