/*
 * Picks one session from the cookie string for a URL, or returns null when there are no cookies,
 * no "park_cookie" entry, or none that parses. Each park_cookie entry is URL-decoded and read as
 * JSON. Among several, a later entry replaces the chosen one if its time is greater, or if it is
 * authorised and the chosen one is not.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CookieParser {
	public static SessionCookie parseSessionCookie(CookieManager cookieManager, String url) {
		String cookies = cookieManager.getCookie(url);
		if (cookies == null) {
			return null;
		}

		SessionCookie sessionCookie = null;
		// Example: "a=1; park_cookie=%7B%7D" gives "a=1" and " park_cookie=%7B%7D"; trim drops the
		// space, and limit 2 keeps any '=' inside the value.
		String[] arr = cookies.split(";");
		for (String cook : arr) {
			String[] param = cook.trim().split("=", 2);
			if (param.length == 2 && "park_cookie".equals(param[0])) {
				String cookieValue = Uri.decode(param[1]);
				try {
					JSONObject json = new JSONObject(cookieValue);
					boolean auth = json.getBoolean("park_auth");
					long time = 0;
					int park_error = 0;
					String userLogin = null, userName = null, park_session = null;
					int park_user_id = 0;
					// An unauthorised cookie needs only park_auth; time stays 0, error and id 0,
					// strings null.
					if (auth) {
						time = json.getLong("time");
						park_error = json.getInt("park_error");
						// A missing UserLogin or UserName becomes the four-letter text "null", not
						// a null reference.
						userLogin = json.has("UserLogin") ? json.getString("UserLogin") : "null";
						userName = json.has("UserName") ? json.getString("UserName") : "null";
						park_session = json.getString("park_session");
						park_user_id = json.getInt("park_user_id");
					}
					SessionCookie newSessionCookie = new SessionCookie(auth, time, park_error,
							userLogin, userName, park_session, park_user_id);
					// take the new cookie if it is newer or the first authorised one
					if (sessionCookie != null) {
						// && binds tighter than ||, so either case replaces. Example: chosen
						// authorised with time 100, new unauthorised with time 200, so the new one
						// wins.
						if (!sessionCookie.authorized && newSessionCookie.authorized
								|| newSessionCookie.time > sessionCookie.time) {
							sessionCookie = newSessionCookie;
						}
					} else {
						sessionCookie = newSessionCookie;
					}
				} catch (JSONException e) {
					// A malformed entry, or an authorised one missing a required key, is logged
					// and skipped; the loop goes on.
					Log.e("park_network", "Error in cookie parsing", e);
					Log.e("park_network", cook);
				}
			}
		}
		return sessionCookie;
	}
}
