package com.google.android.gms.maps.o;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub for IOnStreetViewPanoramaReadyCallback.
 */
public abstract class e1 extends c.a.a.a.e.c.l implements f1 {
	public e1() {
		super("com.google.android.gms.maps.internal.IOnStreetViewPanoramaReadyCallback");
	}

	@Override
	protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Only transaction 1 is defined for this callback.
		if (code != 1) {
			return false;
		} else {
			// As in d0, a missing binder reaches f1.a as null, and a non-local binder is wrapped
			// in j1.
			IBinder binder = data.readStrongBinder();
			g_2 delegate;
			if (binder == null) {
				delegate = null;
			} else {
				// Use the in-process implementation when there is one, otherwise a proxy over the binder.
				IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
				delegate = local instanceof g_2 ? (g_2) local : new j1(binder);
			}
			a(delegate);
			reply.writeNoException();
			return true;
		}
	}
}
