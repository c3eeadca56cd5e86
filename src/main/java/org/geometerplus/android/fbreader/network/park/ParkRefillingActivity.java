/*
 * Asks for an amount to add to the park.ru account and sends the user to the refill page. onCreate
 * needs the park.ru link and a park:sid extra before it wires the dialog. RefillClickListener
 * checks the amount and runs LinkFetcher, and failures go to RefillErrorHandler. That handler's
 * RefillDialogListener either reopens the same dialog or finishes the activity.
 */
package org.geometerplus.android.fbreader.network.park;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.library.CrashHandler;

public class ParkRefillingActivity extends Activity {

	volatile int amount;
	ZLResource resource;
	NetworkContext link;
	AlertDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		link = NetworkLibrary.getInstance().getLink("park.ru");
		
        String sid = getIntent().getStringExtra("park:sid");
		// Without the link or a session id there is nothing to refill, so the activity closes
		// before any dialog is built.
		if (link == null || sid == null) {
			finish();
			return;
		}
		
		ZLResource dialogResource = ZLResource.resource("dialog");
		ZLResource buttonResource = dialogResource.getResource("button");
		resource = dialogResource.getResource("parkRefillDialog");

		// Built in dependency order: the error handler needs the dialog listener, the fetcher
		// needs the error handler, and the click listener needs both.
		final RefillDialogListener refillDialogListener = new RefillDialogListener(this);
		final RefillErrorHandler refillErrorHandler = new RefillErrorHandler(this, dialogResource, buttonResource, refillDialogListener);
		final LinkFetcher linkFetcher = new LinkFetcher(this, refillErrorHandler);
		final RefillClickListener refillClickListener = new RefillClickListener(this, refillErrorHandler, linkFetcher);
		
		final View layout = getLayoutInflater().inflate(R.layout.park_refill_dialog, null);
		dialog = new AlertDialog.Builder(this)
			.setIcon(0)
			.setTitle(resource.getResource("refillAccount").getValue())
			.setView(layout)
			.setPositiveButton(buttonResource.getResource("ok").getValue(), refillClickListener)
			.setNegativeButton(buttonResource.getResource("cancel").getValue(), refillClickListener)
			.setOnCancelListener(new RefillCancelListener(this, refillClickListener)) 		
			.create();
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate has shown the dialog, so findViewById can reach the inflated views;
		// invalidate and requestLayout make the root re-measure for the new label.
		final TextView title = (TextView)dialog.findViewById(R.id.refill_amount_text);
		title.setText(resource.getResource("amount").getValue());
		
		final View root = dialog.findViewById(R.id.refill_root);
		root.invalidate();
		root.requestLayout();
	}
}
