package org.geometerplus.android.fbreader.network;

import android.os.Handler;

import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.fbreader.network.sources.periodicals.PeriodicalReleaseItem;

// удерживает книгу в фоновой нити и передаёт результат хандлеру
class HoldIssueActionRunnable implements Runnable {
	final HoldIssueRunnable runnable;
	final Handler handler;

	HoldIssueActionRunnable(HoldIssueRunnable runnable, Handler handler) {
		this.runnable = runnable;
		this.handler = handler;
	}

	@Override
	public void run() {
		ZLNetworkException error = null;
		try {
			
			// Analytics are sent only after addItem returns without an exception, and only for
			// PeriodicalReleaseItem books.
			runnable.manager.addItem(runnable.book);
			if (runnable.book instanceof PeriodicalReleaseItem) {
				(new AnalyticsTracker()).sendPutToSelected(((PeriodicalReleaseItem)runnable.book).publication.id);
			}
		} catch (ZLNetworkException e) {
			// The error is logged here and shown later by the handler on its own thread.
			error = e;
			e.log();
		}
		// вызывается метод handleMessage в потоке хандлера
		handler.sendMessage(handler.obtainMessage(0, error));
	}
}
