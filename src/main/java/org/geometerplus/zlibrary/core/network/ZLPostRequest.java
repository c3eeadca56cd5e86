/*
 * Passes body on as the post data, so ZLNetworkManager sends POST unless body is null.
 */
package org.geometerplus.zlibrary.core.network;

public abstract class ZLPostRequest extends ZLNetworkRequest {
	protected ZLPostRequest(String url, String sslCertificate, String body) {
		super(url, sslCertificate, body);
	}
}
