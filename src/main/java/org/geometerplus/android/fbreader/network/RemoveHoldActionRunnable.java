package org.geometerplus.android.fbreader.network;

import android.os.Handler;

import org.geometerplus.zlibrary.core.network.ZLNetworkException;

//снимает книгу с удержания в фоновой нити и передаёт результат хандлеру
class RemoveHoldActionRunnable implements Runnable {
	final RemoveHoldRunnable runnable;
	final Handler handler;

	RemoveHoldActionRunnable(RemoveHoldRunnable runnable, Handler handler) {
		this.runnable = runnable;
		this.handler = handler;
	}

	@Override
	public void run() {
		ZLNetworkException error = null;
		try {
			// The handler receives the error, or null on success, either way.
			runnable.manager.removeItem(runnable.book);
		} catch (ZLNetworkException e) {
			error = e;
			e.log();
		}
		// хандлеру всегда шлется сообщение
		handler.sendMessage(handler.obtainMessage(0, error));
	}
}
