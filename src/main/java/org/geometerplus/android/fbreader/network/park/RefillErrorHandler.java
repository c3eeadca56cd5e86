/*
 * Shows refill errors on the handler's thread; msg.obj is the text to show, sent by
 * RefillClickListener or LinkFetcher, and msg.what is not checked.
 */
package org.geometerplus.android.fbreader.network.park;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import org.geometerplus.zlibrary.core.resources.ZLResource;

class RefillErrorHandler extends Handler {
	
	final ParkRefillingActivity activity;
	final ZLResource buttonResource;
	final ZLResource resource;
	final DialogInterface.OnClickListener listener;
	
	RefillErrorHandler(ParkRefillingActivity activity, ZLResource resource, ZLResource buttonResource, DialogInterface.OnClickListener listener) {
		this.activity = activity;
		this.resource = resource;
		this.buttonResource = buttonResource;
		this.listener = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// The resource passed in is the dialog resource, so the title comes from
		// dialog/networkError/title; both buttons go to the listener, and ErrorCancelListener
		// routes a cancel there as the negative button.
		final ZLResource errorResource = resource.getResource("networkError");
		final String message = (String)msg.obj;
		new AlertDialog.Builder(activity)
			.setTitle(errorResource.getResource("title").getValue())
			.setMessage(message)
			.setIcon(0)
			.setPositiveButton(buttonResource.getResource("ok").getValue(), listener)
			.setNegativeButton(buttonResource.getResource("cancel").getValue(), listener)
			.setOnCancelListener(new ErrorCancelListener(this))
			.create().show();	
	}
}
