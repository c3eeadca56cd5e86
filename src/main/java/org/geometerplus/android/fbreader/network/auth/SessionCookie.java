package org.geometerplus.android.fbreader.network.auth;

/**
 * The account site's park_cookie as CookieParser reads it; the error code and login are not kept,
 * as nothing reads them.
 */
class SessionCookie {
	final boolean authorized;
	final long time;
	final String userName;
	final String sessionId;
	final int userId;

	SessionCookie(boolean authorized, long time, int error, String userLogin, String userName, String sessionId, int userId) {
		this.authorized = authorized;
		this.time = time;
		this.userName = userName;
		this.sessionId = sessionId;
		this.userId = userId;
	}
}
