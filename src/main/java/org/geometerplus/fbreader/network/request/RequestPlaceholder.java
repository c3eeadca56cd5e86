/*
 * Package-private class with no fields or methods.
 */
package org.geometerplus.fbreader.network.request;

class RequestPlaceholder {
}
