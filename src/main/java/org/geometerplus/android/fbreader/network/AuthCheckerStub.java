/*
 * Receives the download-status query on the service side of a binder. asInterface hands callers
 * the local stub or a BookDownloaderProxy for remote binders. onTransact answers code 1 by calling
 * the subclass's isBeingDownloaded.
 */
package org.geometerplus.android.fbreader.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service half of BookDownloaderInterface (BookDownloaderProxy is the client half):
 * transaction 1 takes a url and answers 1 while that url downloads.
 */
abstract class AuthCheckerStub extends Binder implements IAuthChecker {
	private static final String DESCRIPTOR = "org.geometerplus.android.fbreader.network.BookDownloaderInterface";

	AuthCheckerStub() {
		attachInterface(this, DESCRIPTOR);
	}

	static IAuthChecker asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		// In the same process, the stub itself is returned; otherwise the proxy parcels each call
		// through the binder.
		final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
		return local instanceof IAuthChecker ? (IAuthChecker)local : new BookDownloaderProxy(binder);
	}

	public IBinder asBinder() {
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != 1) {
			return super.onTransact(code, data, reply, flags);
		}
		// Throws a SecurityException unless the caller wrote this DESCRIPTOR as the interface
		// token.
		data.enforceInterface(DESCRIPTOR);
		final boolean result = isBeingDownloaded(data.readString());
		// The no-exception marker must precede the result so the reading side can parse the reply
		// in order.
		reply.writeNoException();
		reply.writeInt(result ? 1 : 0);
		return true;
	}
}
