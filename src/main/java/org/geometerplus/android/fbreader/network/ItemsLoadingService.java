/*
 * Started service that runs network tasks registered with AuthSessionManager, each on its own
 * minimum-priority thread. Each start raises a counter. A request with no key, an uninitialized
 * manager or an unknown key lowers it again at once.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ItemsLoadingService extends Service {

	private volatile int activeCount;

	private void beginTask() {
		++this.activeCount;
	}

	final void finishTask() {
		// The service stops only when the count returns to zero: two launched tasks leave 2, the
		// first finishTask leaves 1, and the second stops it.
		if (--this.activeCount == 0) {
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		beginTask();

		String key = intent.getStringExtra("org.geometerplus.android.fbreader.network.ItemsLoadingRunnable");
		if (key == null) {
			finishTask();
			return;
		}
		intent.removeExtra("org.geometerplus.android.fbreader.network.ItemsLoadingRunnable");
		
		if (!AuthSessionManager.getInstance().isInitialized()) {
			finishTask();
			return;
		}
		NetworkTask task = AuthSessionManager.getInstance().getTask(key);
		if (task == null) {
			finishTask();
			return;
		}
		LoadingHandler callback = new LoadingHandler(this, key);

		AuthSessionManager.getInstance().refresh();
		Thread thread = new Thread(new TaskRunner(this, task, callback));
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
}
