/*
 * Collects named parameters in a text buffer as they are added and wraps them with the method name
 * only in toString. So toString can be called at any time and reflects every add so far.
 */
package org.geometerplus.fbreader.network.json;

import java.util.List;

/**
 * Builds a request body {"method":..,"params":{..}}; values are numbers, strings or lists of them.
 */
public class ParkRequestBuilder {
	private final StringBuilder myParams = new StringBuilder();
	private final String myMethod;

	public ParkRequestBuilder(String method) {
		myMethod = method;
	}

	public ParkRequestBuilder add(String name, Object value) {
		// Every parameter after the first gets a leading comma; a repeated name is appended again,
		// not replaced.
		if (myParams.length() > 0) {
			myParams.append(',');
		}
		quote(myParams, name);
		myParams.append(':');
		if (value instanceof List) {
			myParams.append('[');
			boolean first = true;
			for (Object item : (List<?>)value) {
				if (!first) {
					myParams.append(',');
				}
				first = false;
				appendValue(item);
			}
			myParams.append(']');
		} else {
			appendValue(value);
		}
		return this;
	}

	public ParkRequestBuilder addParameter(String name, Object value) {
		return add(name, value);
	}

	private void appendValue(Object value) {
		if (value instanceof Number) {
			// Any Number is written through longValue, so 2.5 is sent as 2.
			myParams.append(((Number)value).longValue());
		} else if (value == null) {
			myParams.append("null");
		} else {
			quote(myParams, value.toString());
		}
	}

	private static void quote(StringBuilder out, String text) {
		out.append('"');
		for (int i = 0; i < text.length(); ++i) {
			final char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < ' ') {
				out.append(String.format("\\u%04x", (int)c));
			} else {
				out.append(c);
			}
		}
		out.append('"');
	}

	@Override
	public String toString() {
		// Method M with A=1 and B=[x,y] gives {"method":"M","params":{"A":1,"B":["x","y"]}}.
		final StringBuilder body = new StringBuilder("{\"method\":");
		quote(body, myMethod);
		return body.append(",\"params\":{").append(myParams).append("}}").toString();
	}
}
