/*
 * Handles the refill amount dialog. On the positive button a number above zero is stored in
 * ParkRefillingActivity.amount and onSuccess, the LinkFetcher, runs under the retrieveLink wait
 * message. Any other input sends message 0 with the amountError text to the error handler. The
 * negative button finishes the activity.
 */
package org.geometerplus.android.fbreader.network.park;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.parkreader.R;

class RefillClickListener implements DialogInterface.OnClickListener {
	
	final ParkRefillingActivity activity;
	final Handler handler;
	final Runnable onSuccess;
	
	RefillClickListener(ParkRefillingActivity activity, Handler handler, Runnable onSuccess) {
		this.activity = activity;
		this.handler = handler;
		this.onSuccess = onSuccess;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dismissed first, so RefillDialogListener can show the same dialog again after an error.
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			final EditText input = (EditText)activity.dialog.findViewById(R.id.refill_amount);
			final String text = input.getText().toString().trim();
			String errorMessage = null;
			
			try {
				activity.amount = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				errorMessage = activity.resource.getResource("amountError").getValue();
			}
			
			// Catches zero and negatives such as -5; after a parse failure amount keeps its
			// earlier value, but errorMessage is already set.
			if (activity.amount <= 0) {
				errorMessage = activity.resource.getResource("amountError").getValue();
			}
			
			if (errorMessage != null) {
				handler.sendMessage(handler.obtainMessage(0, errorMessage));
			} else {
				UIUtil.runWithMessage("retrieveLink", onSuccess, activity);
			}
		} else {
			activity.finish();
		}
	}
}
