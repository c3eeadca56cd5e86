package org.geometerplus.android.fbreader.network;

import android.os.Handler;

import org.geometerplus.fbreader.network.CurrencyUtils;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.fbreader.network.sources.periodicals.PeriodicalReleaseItem;

// выполняет покупку в фоновой нити и передаёт результат хандлеру
class PurchaseRunnable implements Runnable {
	final PurchaseClickListener listener;
	final Handler handler;

	PurchaseRunnable(PurchaseClickListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public void run() {
		ZLNetworkException exception = null;
		try {
			// The only network call here; its ZLNetworkException is what the handler reports.
			Object itemInfo = listener.controller.getItemInfo(listener.issue);
			// Analytics are sent only when the result is an Integer and the issue is a
			// PeriodicalReleaseItem.
			if (itemInfo instanceof Integer && listener.issue instanceof PeriodicalReleaseItem) {
				String accountId = ((PeriodicalReleaseItem)listener.issue).publication.id;
				String currencyName = ((PeriodicalReleaseItem)listener.issue).publication.price;
				// Stays null when the publication has no price; otherwise the price is converted
				// to RUB.
				Double amount = currencyName != null ? Double.valueOf(CurrencyUtils.convert(currencyName, "RUB")) : null;
				(new AnalyticsTracker()).sendBuy(accountId, amount, (Integer) itemInfo);
			}
		} catch (ZLNetworkException e) {
			// The error is logged here and shown later by the handler; a message is sent after
			// either outcome.
			exception = e;
			e.log();
		}
		// сделанное сообщение попадает в очередь сообщений
		// в метод handleMessage()
		handler.sendMessage(handler.obtainMessage(0, exception));
	}
}
