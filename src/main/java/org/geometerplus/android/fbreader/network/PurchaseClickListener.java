/*
 * Button listener of the purchase confirm dialog. Any button except negative proceeds, as long as
 * the controller still allows the issue; the neutral button also makes PurchaseHandler open a
 * download dialog when the purchase succeeds. PurchaseRunnable calls controller.getItemInfo and
 * posts any ZLNetworkException, or null, to the handler, which reports errors and refreshes the
 * library.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.content.DialogInterface;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.NetworkTreeItem;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;
import org.geometerplus.zlibrary.core.resources.ZLResource;

//линстенерная кнопка для покупки книги
final class PurchaseClickListener implements DialogInterface.OnClickListener {
	final NetworkAuthenticationManager controller;
	final NetworkBookItem issue;
	final ZLResource resource;
	final Activity activity;
	final ZLResource buttonResource;
	final NetworkTreeItem item;

	PurchaseClickListener(NetworkAuthenticationManager controller, NetworkBookItem issue, ZLResource resource, Activity activity, ZLResource buttonResource, NetworkTreeItem item) {
		this.controller = controller;
		this.issue = issue;
		this.resource = resource;
		this.activity = activity;
		this.buttonResource = buttonResource;
		this.item = item;
	}
	// обработчик нажатий
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which != DialogInterface.BUTTON_NEGATIVE) {
			// When isAllowed is false the click is dropped silently, with no dialog or message.
			if (!controller.isAllowed(issue)) {
				return;
			}
			// хандлер принимает результат покупки из фоновой нити
			PurchaseHandler handler = new PurchaseHandler(this, which == DialogInterface.BUTTON_NEUTRAL);
			// запускаем процесс покупки книги
			UIUtil.runWithMessage("purchaseIssue",
					new PurchaseRunnable(this, handler),
					activity);
		}
	}
}
