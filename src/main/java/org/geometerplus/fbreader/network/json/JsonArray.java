/*
 * An ordered reply array whose elements are reply values, null for JSON null.
 */
package org.geometerplus.fbreader.network.json;

import java.util.ArrayList;

public class JsonArray extends ArrayList<ApiResponse> implements ApiResponse {
}
