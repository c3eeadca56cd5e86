/*
 * Runs a ZLNetworkRequest over one HttpURLConnection: doBefore first, then an optional UTF-8 POST
 * body, then the reply stream handed to handleStream. I/O failures and non-200 replies become a
 * ZLNetworkException that names the URL's host.
 */
package org.geometerplus.zlibrary.core.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.geometerplus.zlibrary.core.util.StringUtil;

/**
 * Plain HttpURLConnection, so the JVM's http.proxyHost/http.proxyPort apply.
 */
public class ZLNetworkManager {
	private static ZLNetworkManager ourInstance;

	/**
	 * Created lazily on first call; synchronized so two threads cannot each make one.
	 */
	public static synchronized ZLNetworkManager instance() {
		if (ourInstance == null) {
			ourInstance = new ZLNetworkManager();
		}
		return ourInstance;
	}

	public void perform(ZLNetworkRequest request) throws ZLNetworkException {
		request.doBefore();
		final String url = request.getUrl();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(url).openConnection();
			// Both timeouts are in milliseconds, so connecting and each read wait at most 30
			// seconds.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (request.myPostData != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				final OutputStream out = connection.getOutputStream();
				try {
					out.write(request.myPostData.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			// Any status other than 200, even another 2xx such as 204, is reported as
			// somethingWrongMessage.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ZLNetworkException("somethingWrongMessage", StringUtil.describeUrl(url));
			}
			final InputStream in = connection.getInputStream();
			try {
				request.handleStream(in, connection.getContentLength());
			} finally {
				in.close();
			}
		} catch (ConnectException e) {
			// ConnectException is an IOException, so this catch must stay before the general one
			// below to give the couldntConnect message.
			throw (ZLNetworkException)new ZLNetworkException("couldntConnectMessage", StringUtil.describeUrl(url)).initCause(e);
		} catch (IOException e) {
			throw (ZLNetworkException)new ZLNetworkException("somethingWrongMessage", StringUtil.describeUrl(url)).initCause(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
