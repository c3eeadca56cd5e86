package org.geometerplus.fbreader.network.json;

import java.util.LinkedHashMap;

/**
 * Keys that are integer text are JsonNumber, all other keys JsonString.
 */
public class JsonObject extends LinkedHashMap<ApiResponse,ApiResponse> implements ApiResponse {
}
