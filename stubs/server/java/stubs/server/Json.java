/*
 * Part of the stand-in for the store API server and account site (test code only, not the app).
 * A tiny JSON reader and writer so the stand-in needs nothing outside the JDK.
 * Objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers Double.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	static Object parse(String text) {
		final Json json = new Json(text);
		final Object value = json.value();
		json.skipSpace();
		if (json.pos != text.length()) {
			throw json.error();
		}
		return value;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at " + pos);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			++pos;
		}
	}

	private char next() {
		skipSpace();
		if (pos >= text.length()) {
			throw error();
		}
		return text.charAt(pos);
	}

	private void expect(char c) {
		if (next() != c) {
			throw error();
		}
		++pos;
	}

	private Object value() {
		final char c = next();
		if (c == '{') {
			final Map<String,Object> map = new LinkedHashMap<String,Object>();
			++pos;
			if (next() == '}') {
				++pos;
				return map;
			}
			do {
				final String key = string();
				expect(':');
				map.put(key, value());
			} while (comma());
			expect('}');
			return map;
		}
		if (c == '[') {
			final List<Object> list = new ArrayList<Object>();
			++pos;
			if (next() == ']') {
				++pos;
				return list;
			}
			do {
				list.add(value());
			} while (comma());
			expect(']');
			return list;
		}
		if (c == '"') {
			return string();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (text.startsWith(word, pos)) {
				pos += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word.equals("true"));
			}
		}
		final int start = pos;
		// Unlike standard JSON, a plus sign or leading zeros pass: 007 gives Long 7 and +7 gives
		// Double 7.0.
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			++pos;
		}
		final String number = text.substring(start, pos);
		try {
			// Integers longer than 18 digits come back as Double.
			if (number.matches("-?\\d{1,18}")) {
				return Long.valueOf(number);
			}
			return Double.valueOf(number);
		} catch (NumberFormatException e) {
			throw error();
		}
	}

	private boolean comma() {
		if (next() == ',') {
			++pos;
			return true;
		}
		return false;
	}

	private String string() {
		expect('"');
		final StringBuilder out = new StringBuilder();
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return out.toString();
			}
			if (c == '\\' && pos < text.length()) {
				c = text.charAt(pos++);
				switch (c) {
					case 'n': out.append('\n'); break;
					case 't': out.append('\t'); break;
					case 'r': out.append('\r'); break;
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'u':
						if (pos + 4 > text.length()) {
							throw error();
						}
						out.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					// An unknown escape keeps the escaped character, where standard JSON refuses
					// it; this branch also handles quote, backslash and slash.
					default: out.append(c);
				}
			} else {
				out.append(c);
			}
		}
		throw error();
	}

	static String write(Object value) {
		final StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value) {
		if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?,?> e : ((Map<?,?>)value).entrySet()) {
				if (!first) {
					out.append(',');
				}
				first = false;
				writeString(out, String.valueOf(e.getKey()));
				out.append(':');
				write(out, e.getValue());
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			boolean first = true;
			for (Object o : (List<?>)value) {
				if (!first) {
					out.append(',');
				}
				first = false;
				write(out, o);
			}
			out.append(']');
		} else if (value instanceof String) {
			writeString(out, (String)value);
		} else {
			out.append(value);
		}
	}

	private static void writeString(StringBuilder out, String s) {
		out.append('"');
		for (int i = 0; i < s.length(); ++i) {
			final char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int)c));
			} else {
				out.append(c);
			}
		}
		out.append('"');
	}
}
