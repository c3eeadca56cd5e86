/*
 * Runnable that finishes the host activity only when its intent carries the "showAsDialog" extra
 * set to true; otherwise it does nothing.
 */
package org.geometerplus.android.fbreader.network.auth;

class DialogFinisher implements Runnable {
	final LoadHandler handler;

	DialogFinisher(LoadHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		if (handler.owner.activity.getIntent().getBooleanExtra("showAsDialog", false)) {
			handler.owner.activity.finish();
		}
	}
}
