package org.geometerplus.fbreader.network.json;

import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * The result of a reply that is not JSON.
 */
public class JsonError implements ApiResponse {
	public final String message;

	public JsonError(String message) {
		this.message = message;
	}

	public ZLNetworkException toException(String url) {
		return new ZLNetworkException("somethingWrongMessage", url);
	}
}
