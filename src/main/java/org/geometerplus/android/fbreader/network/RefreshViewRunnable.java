/*
 * UI-thread step after a sort-triggered rebuild; it reaches the activity through the task's
 * listener and only refreshes the view.
 */
package org.geometerplus.android.fbreader.network;

class RefreshViewRunnable implements Runnable {
    final BuildBookmarksListRunnable task;

    RefreshViewRunnable(BuildBookmarksListRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.activity.refreshView();
    }
}
