package org.geometerplus.android.fbreader.network;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.resources.ZLResource;

// handler используется для передачи обьектов из разных потоков
// в потокобезопастный обьект Message, отправляется обьекту MessageQueue,
// затем на UI вызывается метод handleMessage()
class PurchaseHandler extends Handler {
	final PurchaseClickListener listener;
	final boolean reopen;
	// инициализация готового listener-а
	PurchaseHandler(PurchaseClickListener listener, boolean reopen) {
		this.listener = listener;
		this.reopen = reopen;
	}

	// пришло сообщение в виде обьекта Message
	@Override
	public void handleMessage(Message message) {
		// в сообщении исключение или null
		ZLNetworkException exception = (ZLNetworkException) message.obj;
		// message.obj is null on success, otherwise the ZLNetworkException from PurchaseRunnable.
		if (exception != null) {
			String errorMessage = exception.getMessage();
			String errorCode = exception.getCode();
			// errorCode указывает на нехватку средств
			if ("purchaseNotEnoughMoney".equals(errorCode)) {
				// A lack of money gets its own dialog, whose only button leads to refilling the
				// account instead of retrying.
				ZLResource resource = listener.resource.getResource("networkError");
				new AlertDialog.Builder(listener.activity)
					.setTitle(resource.getResource("purchaseErrorTitle").getValue())
					.setMessage(errorMessage)
					.setIcon(0)
					.setPositiveButton(listener.buttonResource.getResource("refillAccount").getValue(), new RefillAccountClickListener(this))
					.create().show();
			} else {
				// Any other error offers a retry that authenticates and reopens the issue.
				UIUtil.showErrorDialog(listener.activity, errorMessage, errorCode, new PurchaseRetryRunnable(this));
			}
		} else if (reopen) {
			// The download starts only after a successful purchase chosen with the neutral button.
			NetworkTreeActions.startDownloadWithDialog(listener.activity, listener.issue, false, null, false);
		}
		// The refresh runs after both success and failure, but only once the session manager is
		// initialized.
		if (AuthSessionManager.getInstance().isInitialized()) {
			NetworkLibrary library = NetworkLibrary.getInstance();
			library.refresh(listener.item, 2);
			// If the silent login fails, the library is invalidated and synchronized again.
			if (!listener.controller.loginSafely(true)) {
				library.invalidate();
				library.synchronize();
			}
			AuthSessionManager.getInstance().refresh();
		}
	}
}
