/*
 * A reply value that can be read both as an int and as a long result.
 */
package org.geometerplus.fbreader.network.json;

public interface IntResultResponse extends ApiResponse {
	int getValue();
	long getResult();
}
