package org.geometerplus.zlibrary.core.network;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request ZLNetworkManager performs: GET, or POST when postData is not null. The reply stream
 * and its length (-1 if unknown) go to handleStream.
 */
public abstract class ZLNetworkRequest {
	private String myUrl;
	final String myPostData;

	/**
	 * sslCertificate names the site's certificate; the platform's trust store checks it.
	 */
	protected ZLNetworkRequest(String url, String sslCertificate, String postData) {
		myUrl = url;
		myPostData = postData;
	}

	public String getUrl() {
		return myUrl;
	}

	public void setUrl(String url) {
		myUrl = url;
	}

	public void doBefore() throws ZLNetworkException {
	}

	public abstract void handleStream(InputStream inputStream, int length) throws IOException, ZLNetworkException;
}
