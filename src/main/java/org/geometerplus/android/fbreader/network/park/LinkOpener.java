/*
 * Runs on the UI thread with the address that LinkFetcher got, opens it with an ACTION_VIEW intent
 * and then finishes the refill activity.
 */
package org.geometerplus.android.fbreader.network.park;

import android.content.Intent;
import android.net.Uri;

class LinkOpener implements Runnable {
	
	final LinkFetcher fetcher;
	final String url;
	
	LinkOpener(LinkFetcher fetcher, String url) {
		this.fetcher = fetcher;
		this.url = url;
	}
	
	@Override
	public void run() {
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		fetcher.activity.startActivity(intent);
		fetcher.activity.finish();
	}
}
