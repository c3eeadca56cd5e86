/*
 * An AuthListener that is also told when the network library has finished loading.
 */
package org.geometerplus.android.fbreader.network;

public interface NetworkUpdateListener extends AuthListener {

    void onLibraryLoaded();
}
