/*
 * Same flow as a1, but for the d1 listener and the long-click descriptor. Code 1 builds a
 * StreetViewPanoramaOrientation through m.a and its CREATOR, calls a(...), and replies with only
 * the no-exception header.
 */
package com.google.android.gms.maps.o;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

public abstract class c1 extends c.a.a.a.e.c.l implements d1 {
	public c1() {
		super("com.google.android.gms.maps.internal.IOnStreetViewPanoramaLongClickListener");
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
