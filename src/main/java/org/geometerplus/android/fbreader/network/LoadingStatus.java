package org.geometerplus.android.fbreader.network;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.resources.ZLResource;

public class LoadingStatus {
	private static final ZLResource resource = ZLResource.resource("networkLibrary");
	
	private final int mode = 1;
	private final Handler handler;
	final Runnable listener;
	private int pendingCount = 0;
	private int loadedCount = 0;
	/**
	 * Read from any thread but written only by LoadingStateHandler.
	 */
	volatile boolean loading = false;

	public LoadingStatus(Runnable listener) {
		// The handler binds to the looper of the constructing thread, so listener runs on that
		// thread.
		this.handler = new LoadingStateHandler(this);
		this.pendingCount = 0;
		this.loadedCount = 0;
		this.loading = false;
		this.listener = listener;
	}

	public View obtainView(View convertView, ViewGroup host) {
		// Reuses convertView only when it already holds the message view; otherwise a fresh loader
		// row is inflated.
		if ((convertView == null || convertView.findViewById(R.id.catalog_loader_item_message) == null) ) {
			convertView = LayoutInflater.from(host.getContext()).inflate(R.layout.catalog_loader_item, host, false);
		}
		setMessageText(convertView);
		convertView.setTag("StatusView");
		return convertView;	
	}

	private void setMessageText(View view) {
		TextView messageView = ((TextView) view.findViewById(R.id.catalog_loader_item_message));
		messageView.setText(resource.getResource("loadingCatalog").getValue());
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Only posts the change; the field is written when the handler runs, so isLoading keeps the
	 * old value until then. While a change is still pending, a new one is posted after it.
	 */
	public void setLoading(boolean loading) {
		if (loading != this.loading || handler.hasMessages(1)) {
			Message message = handler.obtainMessage(1, loading);
			handler.sendMessage(message);
		}
	}
}
