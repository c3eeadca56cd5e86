/*
 * Shows one of two dialogs for an issue, chosen by controller.isAllowed. When it returns false, an
 * info box with a single OK button and no listener is shown. Otherwise a confirm box offers Buy,
 * Buy and download, and Cancel, all three wired to the same listener, which tells them apart by
 * the button code.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.NetworkTreeItem;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;
import org.geometerplus.zlibrary.core.resources.ZLResource;

final class PurchaseConfirmRunnable implements Runnable {
	final NetworkAuthenticationManager controller;
	final NetworkBookItem issue;
	final ZLResource resource;
	final Activity activity;
	final ZLResource buttonResource;
	/**
	 * Gets the positive, neutral and negative clicks of the confirm box; PurchaseClickListener,
	 * for example, ignores negative and treats neutral as buy and download.
	 */
	final DialogInterface.OnClickListener listener;
	
	PurchaseConfirmRunnable(NetworkAuthenticationManager controller, NetworkBookItem issue, ZLResource resource, Activity activity, ZLResource buttonResource, DialogInterface.OnClickListener listener) {
		this.controller = controller;
		this.issue = issue;
		this.resource = resource;
		this.activity = activity;
		this.buttonResource = buttonResource;
		this.listener = listener;
	}

	@Override
	public void run() {
		if (!controller.isAllowed(issue)) {
			//книга уже куплена
			ZLResource boxResource = resource.getResource("alreadyPurchasedBox:issue");
			// показываем диалог, что книга уже приобретена
			new AlertDialog.Builder(activity)
				.setTitle(boxResource.getResource("title").getValue())
				.setMessage(boxResource.getResource("message").getValue())
				.setIcon(0)
				.setPositiveButton(buttonResource.getResource("ok").getValue(), null)
				.create().show();
		} else {
			//показать диалог подтверждения покупки
			ZLResource boxResource = resource.getResource("purchaseConfirmBox:issue");
			// Every %s in the message resource is replaced with the issue title; with no
			// placeholder the text is shown as it is. Icon 0 means no icon.
			new AlertDialog.Builder(activity)
				.setTitle(boxResource.getResource("title").getValue())
				.setMessage(boxResource.getResource("message").getValue().replace("%s", issue.title))
				.setIcon(0)
				.setPositiveButton(buttonResource.getResource("buy").getValue(), listener)
				.setNeutralButton(buttonResource.getResource("buyAndDownload").getValue(), listener)
				.setNegativeButton(buttonResource.getResource("cancel").getValue(), listener)
				.create().show();
		}
	}
}
