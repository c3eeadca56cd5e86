package org.geometerplus.android.fbreader.network;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// прокси к удалённому BookDownloaderInterface через IBinder
class BookDownloaderProxy implements IAuthChecker {
	private IBinder remote;

	BookDownloaderProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public boolean isBeingDownloaded(String url) throws RemoteException {
		// Replaced by the reply whenever transact and readException complete without throwing.
		boolean result = true;
		// посылки для передачи данных через IBinder
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The token must match the descriptor the remote stub enforces.
			data.writeInterfaceToken("org.geometerplus.android.fbreader.network.BookDownloaderInterface");
			data.writeString(url);
			remote.transact(1, data, reply, 0);
			// Rethrows a remote exception before the result is read; any nonzero int means the
			// url is being downloaded.
			reply.readException();
			result = reply.readInt() != 0;
		} finally {
			// Both parcels go back to the pool even when the call throws.
			reply.recycle();
			data.recycle();
		}
		return result;
	}
}
