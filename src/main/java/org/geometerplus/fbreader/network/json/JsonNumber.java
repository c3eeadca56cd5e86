/*
 * An integer reply value held as a long, used both for numbers and for object keys written as
 * integer text, so equality and hashing go by value.
 */
package org.geometerplus.fbreader.network.json;

public class JsonNumber implements IntResultResponse {
	private final long myValue;

	public JsonNumber(long value) {
		myValue = value;
	}

	public int getValue() {
		// Narrowing keeps the low 32 bits, so 4294967297 reads as 1.
		return (int)myValue;
	}

	public int intValue() {
		return (int)myValue;
	}

	public long longValue() {
		return myValue;
	}

	public long getResult() {
		return myValue;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JsonNumber && ((JsonNumber)o).myValue == myValue;
	}

	@Override
	public int hashCode() {
		return (int)(myValue ^ (myValue >>> 32));
	}

	@Override
	public String toString() {
		return String.valueOf(myValue);
	}
}
