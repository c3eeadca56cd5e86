/*
 * Lets callers ask whether a library has finished loading.
 */
package org.geometerplus.fbreader.library;

public interface Library {
	boolean isReady();
}
