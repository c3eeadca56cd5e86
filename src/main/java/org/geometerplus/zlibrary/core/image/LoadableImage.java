/*
 * Downloads an image's bytes once and keeps them in memory: load() fetches through
 * ZLNetworkManager under the object's lock, and setLoadListener runs load() on a shared pool and
 * then posts a callback to the main thread.
 */
package org.geometerplus.zlibrary.core.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.os.Handler;
import android.os.Looper;

import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.network.ZLNetworkManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkRequest;

/**
 * An image fetched from its URL once, on first load(); a failed load leaves no data.
 */
public class LoadableImage implements ZLImage {
	/**
	 * Three daemon threads, so at most three images download at once and idle workers never keep
	 * the process alive.
	 */
	private static final ExecutorService ourLoader = Executors.newFixedThreadPool(3, runnable -> {
		final Thread thread = new Thread(runnable, "image loader");
		thread.setDaemon(true);
		return thread;
	});

	private final String myUrl;
	private boolean myLoaded;
	private volatile byte[] myData;

	public LoadableImage(String url) {
		myUrl = url;
	}

	public String getUrl() {
		return myUrl;
	}

	public byte[] getData() {
		return myData;
	}

	public synchronized void load() {
		if (myLoaded) {
			return;
		}
		// Set before the request, so a failed fetch is not tried again by later calls.
		myLoaded = true;
		try {
			ZLNetworkManager.instance().perform(new ZLNetworkRequest(myUrl, null, null) {
				@Override
				public void handleStream(InputStream stream, int length) throws IOException {
					// The length is -1 when the server sends none, and that gives the 1024-byte
					// default.
					final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 1024));
					final byte[] buffer = new byte[8192];
					for (int n; (n = stream.read(buffer)) != -1; out.write(buffer, 0, n));
					myData = out.toByteArray();
				}
			});
		} catch (ZLNetworkException e) {
			e.log();
		}
	}

	/**
	 * Loads the image on a worker thread, then runs listener on the main thread.
	 */
	public void setLoadListener(Runnable listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		ourLoader.execute(() -> {
			load();
			// Posted whether or not the fetch worked, so the listener should check getData() for
			// null.
			handler.post(listener);
		});
	}
}
