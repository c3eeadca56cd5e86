/*
 * Posts a request body to the network context's "main" URL and feeds the response stream to a JSON
 * ResponseParser. loadPublication and loadResponse each perform the request and then check the
 * parsed object. They throw on a parser error, a non-object result, a non-numeric ErrorCode or
 * code 3, and otherwise return the "Response" member. loadPublication also fails on one server
 * message, and on any other nonzero code it renews the session and retries once through
 * loadResponse.
 */
package org.geometerplus.fbreader.network.request;

import java.io.IOException;
import java.io.InputStream;

import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.json.JsonArray;
import org.geometerplus.fbreader.network.json.JsonError;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.json.ResponseParser;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.network.ZLNetworkManager;
import org.geometerplus.zlibrary.core.network.ZLPostRequest;
import org.geometerplus.zlibrary.core.util.StringUtil;

public class SoapRequest extends ZLPostRequest {
	final private String requestBody;
	final private NetworkContext network;
	final private ParkReaderAuthenticationManager authManager;
	/**
	 * Filled by handleStream during perform, so getResult only has a value after perform has run.
	 */
	final public ResponseParser parser = new ResponseParser();

	public SoapRequest(NetworkContext networkContext, String requestBody) {
		super(networkContext.getUrl("main"), networkContext.getAuthenticationManager().name, requestBody);
		this.requestBody = requestBody;
		this.network = networkContext;
		// The cast needs the context's authentication manager to be a
		// ParkReaderAuthenticationManager; any other type throws ClassCastException here.
		this.authManager = (ParkReaderAuthenticationManager) networkContext.getAuthenticationManager();
	}

	@Override
	public void handleStream(InputStream in, int contentLength) throws IOException {
		// contentLength is ignored; the parser reads the stream itself.
		parser.parse(in);
	}

	public final ApiResponse loadPublication() throws ZLNetworkException {
		ZLNetworkManager.instance().perform(this);
		ApiResponse response = parser.getResult();

		if (response instanceof JsonError) {
			// A parse failure becomes a ZLNetworkException carrying a readable form of the URL.
			throw ((JsonError) response).toException(StringUtil.describeUrl(getUrl()));
		}

		if (!(response instanceof JsonObject)) {
			throw new ZLNetworkException("internalServerError", getUrl());
		}

		JsonString jResponse = new JsonString("Response");
		JsonString jErrorCode = new JsonString("ErrorCode");
		JsonString jErrorMessages = new JsonString("ErrorMessages");
		ApiResponse aJErrorCode = ((JsonObject)response).get(jErrorCode);
		ApiResponse aJErrorMessages = ((JsonObject)response).get(jErrorMessages);
		ApiResponse aJErrorMessage = null;
		// Only the first entry of ErrorMessages is checked, and only when ErrorMessages is an
		// array.
		if (aJErrorMessages instanceof JsonArray) {
			aJErrorMessage = ((JsonArray)aJErrorMessages).get(0);
		}
		ApiResponse aJResponse = ((JsonObject)response).get(jResponse);

		if (!(aJErrorCode instanceof JsonNumber) ) {
			throw new ZLNetworkException("internalServerError", getUrl());
		}

		// error code 3 – fatal error
		if (((JsonNumber)aJErrorCode).intValue() == 3) {
			throw new ZLNetworkException("internalServerError", getUrl());
		}

		// server failed on an empty release record – fatal error
		if (aJErrorMessage instanceof JsonString && ((JsonString)aJErrorMessage).getValue().contains("Ошибка - попытка обработать пустую запись выпуска")) {
			throw new ZLNetworkException("internalServerError", getUrl());
		}

		// any other error: renew the session and retry the request once
		if (((JsonNumber)aJErrorCode).intValue() != 0) {
			// Read before logging in again so the old id can be found and replaced in the saved
			// body.
			String oldSession = authManager.getSessionId();
			// A successful login starts a new session; after a failed one the manager logs out,
			// and whatever session id it then reports is used.
			if (authManager.login(false)) {
				authManager.startSession(true);
			} else {
				authManager.logout();
			}
			String newSession = authManager.getSessionId();
			// replaceAll treats oldSession as a regular expression and swaps each match in the
			// body for the new id.
			String newBody = requestBody.replaceAll(oldSession, newSession);
			// The retry runs loadResponse on a new request, so it happens at most once, and
			// nonzero codes other than 3 from it are returned without another retry.
			aJResponse = new SoapRequest(network, newBody).loadResponse();
		}
		return aJResponse;
	}

	public final ApiResponse loadResponse() throws ZLNetworkException {
		// Same checks as loadPublication but with no message check and no session retry, so any
		// ErrorCode other than 3 still returns Response.
		ZLNetworkManager.instance().perform(this);
		ApiResponse response = parser.getResult();

		if (response instanceof JsonError) {
			throw ((JsonError) response).toException(StringUtil.describeUrl(getUrl()));
		}

		if (!(response instanceof JsonObject)) {
			throw new ZLNetworkException("internalServerError", getUrl());
		}

		JsonString jResponse = new JsonString("Response");
		JsonString jErrorCode = new JsonString("ErrorCode");
		ApiResponse aJErrorCode = ((JsonObject)response).get(jErrorCode);

		if (!(aJErrorCode instanceof JsonNumber)) {
			throw new ZLNetworkException("internalServerError", getUrl());
		}

		// error code 3 – fatal error
		if (((JsonNumber)aJErrorCode).intValue() == 3) {
			throw new ZLNetworkException("internalServerError", getUrl());
		}

		return ((JsonObject)response).get(jResponse);
	}
}
