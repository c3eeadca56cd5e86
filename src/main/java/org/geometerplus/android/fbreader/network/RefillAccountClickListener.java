package org.geometerplus.android.fbreader.network;

import android.content.DialogInterface;

//реагирует на нажатие по кнопке refillAccount в диалоге ошибки
class RefillAccountClickListener implements DialogInterface.OnClickListener {
	final PurchaseHandler handler;

	RefillAccountClickListener(PurchaseHandler handler) {
		this.handler = handler;
	}

	/**
	 * Which button was pressed is ignored; the refill uses the issue's link.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// диалог добавления средств на счет читателя
		new AccountRefillDialog().show(handler.listener.activity, handler.listener.issue.link);
	}
}
