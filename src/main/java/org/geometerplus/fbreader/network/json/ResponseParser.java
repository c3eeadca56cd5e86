/*
 * Reads a whole stream as UTF-8 text, converts the first JSON value in it into the reply types and
 * keeps the result for getResult until the next parse.
 */
package org.geometerplus.fbreader.network.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads one JSON value; object keys that are integer text become JsonNumber.
 */
public class ResponseParser {
	private ApiResponse myResult;

	public void parse(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		try {
			// Text that is not JSON is stored as a JsonError rather than thrown; read errors still
			// propagate as IOException.
			myResult = convert(new JSONTokener(out.toString("UTF-8")).nextValue());
		} catch (JSONException e) {
			myResult = new JsonError(e.getMessage());
		}
	}

	public ApiResponse getResult() {
		// Null before any parse, and when the whole reply is JSON null.
		return myResult;
	}

	private static ApiResponse convert(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			final JSONObject object = (JSONObject)value;
			final JsonObject result = new JsonObject();
			for (Iterator<String> it = object.keys(); it.hasNext(); ) {
				final String key = it.next();
				// A key "42" or "-7" becomes a JsonNumber so callers can look entries up by
				// number; a key "4a" stays a JsonString.
				result.put(key.matches("-?[0-9]+") ? new JsonNumber(Long.parseLong(key)) : new JsonString(key), convert(object.get(key)));
			}
			return result;
		} else if (value instanceof JSONArray) {
			final JSONArray array = (JSONArray)value;
			final JsonArray result = new JsonArray();
			for (int i = 0; i < array.length(); ++i) {
				result.add(convert(array.get(i)));
			}
			return result;
		} else if (value instanceof Integer || value instanceof Long) {
			return new JsonNumber(((Number)value).longValue());
		} else if (value == null || value == JSONObject.NULL) {
			return null;
		} else {
			// Values that are neither integers nor containers, such as 2.5 or true, are kept as
			// their text.
			return new JsonString(String.valueOf(value));
		}
	}
}
