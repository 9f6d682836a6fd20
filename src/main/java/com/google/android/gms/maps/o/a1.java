/*
 * Receives binder calls for a b1 listener. The base class gets the listener descriptor, and a(...)
 * handles code 1 by passing the data parcel and StreetViewPanoramaOrientation.CREATOR to m.a,
 * giving the result to the listener's a, and then writing the no-exception header.
 */
package com.google.android.gms.maps.o;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

public abstract class a1 extends c.a.a.a.e.c.l implements b1 {
	public a1() {
		super("com.google.android.gms.maps.internal.IOnStreetViewPanoramaClickListener");
	}

	@Override
	protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Only transaction 1 is defined for this listener.
		if (code != 1) {
			return false;
		} else {
			a(c.a.a.a.e.c.m.a(data, StreetViewPanoramaOrientation.CREATOR));
			reply.writeNoException();
			return true;
		}
	}
}
