/*
 * Retry action from the purchase error dialog: calls NetworkTreeActions.openAuthenticated with the
 * original activity, tree item and issue.
 */
package org.geometerplus.android.fbreader.network;

// запускается из диалога ошибки покупки книги
class PurchaseRetryRunnable implements Runnable {
	final PurchaseHandler handler;

	PurchaseRetryRunnable(PurchaseHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		NetworkTreeActions.openAuthenticated(handler.listener.activity, handler.listener.item, handler.listener.issue);
	}
}
