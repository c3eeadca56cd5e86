/*
 * Retry action from the hold-removal error dialog; unlike the other retries it calls
 * authenticateAndRefresh on the NetworkTreeActions instance held by RemoveHoldRunnable.
 */
package org.geometerplus.android.fbreader.network;

// запускается из диалога ошибки снятия книги с удержания
class RemoveHoldRetryRunnable implements Runnable {
	final RemoveHoldHandler handler;

	RemoveHoldRetryRunnable(RemoveHoldHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		handler.myActionRunnable.actions.authenticateAndRefresh(handler.myActionRunnable.activity, handler.myActionRunnable.item, handler.myActionRunnable.book);
	}
}
