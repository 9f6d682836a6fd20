/*
 * Turns code 1 into a c0 call: m.a builds a LatLng from the data parcel and LatLng.CREATOR,
 * a(LatLng) receives it, and the reply gets only the no-exception header.
 */
package com.google.android.gms.maps.o;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public abstract class b0 extends c.a.a.a.e.c.l implements c0 {
	public b0() {
		super("com.google.android.gms.maps.internal.IOnMapLongClickListener");
	}

	@Override
	protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Only transaction 1 is defined for this listener.
		if (code != 1) {
			return false;
		} else {
			a(c.a.a.a.e.c.m.a(data, LatLng.CREATOR));
			reply.writeNoException();
			return true;
		}
	}
}
