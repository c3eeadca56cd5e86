package org.geometerplus.fbreader.network.json;

/**
 * Any value of a store API reply (object, array, string, number or a parse error).
 */
public interface ApiResponse {
}
