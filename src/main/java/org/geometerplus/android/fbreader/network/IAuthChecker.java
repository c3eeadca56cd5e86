/*
 * Binder interface with a single remote call that takes a URL and returns a boolean.
 */
package org.geometerplus.android.fbreader.network;

import android.os.IInterface;
import android.os.RemoteException;

public interface IAuthChecker extends IInterface {
	boolean isBeingDownloaded(String url) throws RemoteException;
}
