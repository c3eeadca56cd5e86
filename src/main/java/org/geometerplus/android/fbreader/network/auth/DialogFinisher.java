package org.geometerplus.android.fbreader.network.auth;

class DialogFinisher implements Runnable {
	final LoadHandler page;

	DialogFinisher(LoadHandler page) {
		this.page = page;
	}

	@Override
	public void run() {
		if (page.owner.activity.getIntent().getBooleanExtra("showAsDialog", false)) {
			page.owner.activity.finish();
		}
	}
}
