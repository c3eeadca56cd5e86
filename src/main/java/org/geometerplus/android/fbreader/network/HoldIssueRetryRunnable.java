/*
 * Retry action from the hold error dialog: calls NetworkTreeActions.authenticateAndRun with the
 * original activity, tree item and book.
 */
package org.geometerplus.android.fbreader.network;

//запускается из диалога ошибки удержания книги
class HoldIssueRetryRunnable implements Runnable {
	final HoldIssueHandler handler;

	HoldIssueRetryRunnable(HoldIssueHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		NetworkTreeActions.authenticateAndRun(handler.runnable.activity, handler.runnable.item, handler.runnable.book);
	}
}
