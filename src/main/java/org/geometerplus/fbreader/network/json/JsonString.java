package org.geometerplus.fbreader.network.json;

/**
 * Equal to another JsonString, or to a String, with the same text.
 */
public class JsonString implements ApiResponse {
	private final String myValue;

	public JsonString(String value) {
		myValue = value;
	}

	public String getValue() {
		return myValue;
	}

	public String stringValue() {
		return myValue;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof JsonString) {
			return myValue.equals(((JsonString)o).myValue);
		}
		return myValue.equals(o);
	}

	@Override
	public int hashCode() {
		return myValue.hashCode();
	}

	@Override
	public String toString() {
		return myValue;
	}
}
