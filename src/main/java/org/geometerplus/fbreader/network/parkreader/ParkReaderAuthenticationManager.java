package org.geometerplus.fbreader.network.parkreader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.geometerplus.fbreader.network.BookStorage;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkPublication;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;
import org.geometerplus.fbreader.network.json.ApiResponse;
import org.geometerplus.fbreader.network.json.JsonNumber;
import org.geometerplus.fbreader.network.json.JsonObject;
import org.geometerplus.fbreader.network.json.JsonString;
import org.geometerplus.fbreader.network.json.ParkRequestBuilder;
import org.geometerplus.fbreader.network.request.SoapRequest;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.options.ZLIntegerOption;
import org.geometerplus.zlibrary.core.options.ZLStringOption;

/**
 * The store account. The session comes from the account site's cookie (setSession), from
 * registration or from a login with the credentials given to registerUser or setCredentials
 * (kept in memory only); it is kept in options and checked with the server. The user id is also
 * the XOR base of downloaded issues.
 */
public class ParkReaderAuthenticationManager extends NetworkAuthenticationManager {
	private final ZLStringOption mySessionIdOption;
	private final ZLIntegerOption myUserIdOption;
	private String myLogin;
	private String myPassword;

	public ParkReaderAuthenticationManager(NetworkContext network, String name) {
		super(network, name);
		mySessionIdOption = new ZLStringOption(network.getSiteName(), "sessionId", "");
		myUserIdOption = new ZLIntegerOption(network.getSiteName(), "userId", -1);
	}

	/**
	 * Called with ("", "", -1) on sign-out. Tells the listener when the user changes.
	 */
	public void setSession(String userName, String sessionId, int userId) {
		final boolean changed = userId != getUserId();
		userNameOption.setValue(userName);
		mySessionIdOption.setValue(sessionId);
		myUserIdOption.setValue(userId);
		if (changed) {
			notifyListener();
		}
	}

	public String getSessionId() {
		return mySessionIdOption.getValue();
	}

	public int getUserId() {
		return myUserIdOption.getValue();
	}

	public int getUserIdValue() {
		return getUserId();
	}

	private JsonObject call(ParkRequestBuilder request, boolean renewSession) throws ZLNetworkException {
		final SoapRequest soapRequest = new SoapRequest(network, request.toString());
		final ApiResponse response = renewSession ? soapRequest.loadPublication() : soapRequest.loadResponse();
		if (!(response instanceof JsonObject)) {
			throw new ZLNetworkException("somethingWrongMessage", network.getSiteName());
		}
		return (JsonObject)response;
	}

	private static int intValue(JsonObject object, String key) {
		final ApiResponse value = object.get(new JsonString(key));
		return value instanceof JsonNumber ? ((JsonNumber)value).intValue() : 0;
	}

	private static String stringValue(JsonObject object, String key) {
		final ApiResponse value = object.get(new JsonString(key));
		return value instanceof JsonString ? ((JsonString)value).getValue() : null;
	}

	/**
	 * Takes the session of a reply whose flag (Authorized or Registered) is 1.
	 */
	private boolean takeSession(JsonObject reply, String flag) {
		if (intValue(reply, flag) != 1) {
			return false;
		}
		setSession(stringValue(reply, "UserName"), stringValue(reply, "SessionID"), intValue(reply, "UserID"));
		return true;
	}

	private boolean checkSession() throws ZLNetworkException {
		final JsonObject reply = call(new ParkRequestBuilder("ParkReaderCheckSession").add("SessionID", getSessionId()), false);
		if (takeSession(reply, "Authorized")) {
			return true;
		}
		setSession("", "", -1);
		return false;
	}

	@Override
	public boolean isAuthorised() {
		return getSessionId().length() > 0 && getUserId() != -1;
	}

	@Override
	public boolean isAuthorised(boolean useNetwork) throws ZLNetworkException {
		return useNetwork && isAuthorised() ? checkSession() : isAuthorised();
	}

	/**
	 * The stored session if the server still knows it, else a new one from the credentials.
	 */
	@Override
	public boolean login(boolean cancelable) throws ZLNetworkException {
		if (isAuthorised() && checkSession()) {
			return true;
		}
		if (myLogin == null || myPassword == null) {
			return false;
		}
		return takeSession(call(new ParkRequestBuilder("ParkReaderLogin").add("Login", myLogin).add("Password", myPassword), false), "Authorized");
	}

	public boolean ensureAuthenticated(boolean cancelable, boolean checkServer) throws ZLNetworkException {
		return checkServer ? login(cancelable) : isAuthorised();
	}

	/**
	 * Begins to use a session just obtained by login: reloads the account if asked, then tells
	 * the listener.
	 */
	public void startSession(boolean updateAccount) throws ZLNetworkException {
		if (updateAccount) {
			updateAccount();
		}
		notifyListener();
	}

	@Override
	public void logout() {
		if (getSessionId().length() > 0) {
			try {
				call(new ParkRequestBuilder("ParkReaderLogout").add("SessionID", getSessionId()), false);
			} catch (ZLNetworkException e) {
				// the session is forgotten here all the same
			}
		}
		myPassword = null;
		setSession("", "", -1);
	}

	@Override
	public void setCredentials(String userName, String password) {
		myLogin = userName;
		myPassword = password;
	}

	@Override
	public boolean isRegistered() {
		return myLogin != null && myLogin.length() > 0;
	}

	@Override
	public boolean isRegistrationSupported() {
		return true;
	}

	public boolean registerUser(String email, String password) throws ZLNetworkException {
		final JsonObject reply = call(new ParkRequestBuilder("ParkReaderRegisterUser").add("Login", email).add("Password", password), true);
		if (!takeSession(reply, "Registered")) {
			return false;
		}
		setCredentials(email, password);
		return true;
	}

	@Override
	public void reload() throws ZLNetworkException {
		if (!login(false)) {
			throw new ZLNetworkException("authenticationFailed");
		}
		updateAccount();
	}

	@Override
	public void updateAccount() throws ZLNetworkException {
		final JsonObject info = call(new ParkRequestBuilder("ParkReaderGetUserInfo").add("SessionID", getSessionId()), true);
		userNameOption.setValue(stringValue(info, "UserName"));
		myUserIdOption.setValue(intValue(info, "UserID"));
	}

	/**
	 * The purchase: returns the order id, or throws the server's error code (for example
	 * purchaseNotEnoughMoney).
	 */
	@Override
	public Object getItemInfo(NetworkBookItem item) throws ZLNetworkException {
		final JsonObject reply = call(new ParkRequestBuilder("ParkReaderPurchaseRelease").add("SessionID", getSessionId()).add("ReleaseGUID", item.id), true);
		if (intValue(reply, "Result") != 1) {
			throw new ZLNetworkException(stringValue(reply, "Error"));
		}
		return intValue(reply, "OrderID");
	}

	/**
	 * Puts the issue on hold.
	 */
	@Override
	public void addItem(NetworkBookItem book) throws ZLNetworkException {
		final JsonObject reply = call(new ParkRequestBuilder("ParkReaderHoldRelease").add("SessionID", getSessionId()).add("ReleaseGUID", book.id), true);
		if (intValue(reply, "Result") != 1) {
			throw new ZLNetworkException("somethingWrongMessage", network.getSiteName());
		}
	}

	/**
	 * Takes the issue off hold.
	 */
	@Override
	public void removeItem(NetworkBookItem book) throws ZLNetworkException {
		final JsonObject reply = call(new ParkRequestBuilder("ParkReaderUnholdRelease").add("SessionID", getSessionId()).add("ReleaseGUID", book.id), true);
		if (intValue(reply, "Result") != 1) {
			throw new ZLNetworkException(stringValue(reply, "Error"));
		}
	}

	private JsonObject loadUserReleaseInfo(NetworkBookItem book) throws ZLNetworkException {
		return call(new ParkRequestBuilder("ParkReaderGetUserReleaseInfo").add("SessionID", getSessionId()).add("ReleaseGUID", book.id), true);
	}

	/**
	 * False once the issue is bought. Without a session, or when the server cannot be asked, the
	 * purchase itself decides.
	 */
	@Override
	public boolean isAllowed(NetworkBookItem item) {
		try {
			return !isAuthorised() || intValue(loadUserReleaseInfo(item), "Purchased") != 1;
		} catch (ZLNetworkException e) {
			return true;
		}
	}

	/**
	 * True for an issue neither bought nor on hold.
	 */
	@Override
	public boolean canAddBookmark(NetworkBookItem book) {
		try {
			if (!isAuthorised()) {
				return false;
			}
			final JsonObject info = loadUserReleaseInfo(book);
			return intValue(info, "Purchased") != 1 && intValue(info, "Holded") != 1;
		} catch (ZLNetworkException e) {
			return false;
		}
	}

	/**
	 * True for an issue on hold.
	 */
	@Override
	public boolean canRemoveItem(NetworkBookItem book) {
		try {
			return isAuthorised() && intValue(loadUserReleaseInfo(book), "Holded") == 1;
		} catch (ZLNetworkException e) {
			return false;
		}
	}

	public String getUserAdminUrl(int amount) throws ZLNetworkException {
		return stringValue(call(new ParkRequestBuilder("ParkReaderGetUserAdminUrl").add("SessionID", getSessionId()).add("Amount", amount), true), "Url");
	}

	/**
	 * Null when the server does not know the publication.
	 */
	public NetworkPublication loadPublicationInfo(int sourceId) throws ZLNetworkException {
		final JsonObject reply = call(new ParkRequestBuilder("ParkReaderGetPublicationInfo").add("SourceID", Collections.singletonList(String.valueOf(sourceId))), true);
		final ApiResponse info = reply.get(new JsonNumber(sourceId));
		if (!(info instanceof JsonObject)) {
			return null;
		}
		final JsonObject publication = (JsonObject)info;
		return new NetworkPublication(sourceId, intValue(publication, "SourceTypeID"), stringValue(publication, "SourceName"), "1".equals(stringValue(publication, "SourceIsFree")));
	}

	/**
	 * The session ("park:sid") once the server has confirmed it; empty otherwise.
	 */
	@Override
	public Map<String,String> getParameters() {
		final Map<String,String> parameters = new HashMap<String,String>();
		if (loginSafely(false)) {
			parameters.put("park:sid", getSessionId());
		}
		return parameters;
	}

	@Override
	public BookStorage createAction(NetworkBookItem book) {
		return new BookStorage(network.rewriteUrl("session:" + getSessionId() + "/issue:" + book.id), 4, 2);
	}

	@Override
	public String getUserPageUrl() {
		return network.getUrl("refillAccount");
	}
}
