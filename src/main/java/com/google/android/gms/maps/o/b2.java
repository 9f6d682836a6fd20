/*
 * Maps code 1 to the c2 callback zzb(); nothing is read from data, and the reply holds only the
 * no-exception header.
 */
package com.google.android.gms.maps.o;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class b2 extends c.a.a.a.e.c.l implements c2 {
	public b2() {
		super("com.google.android.gms.maps.internal.IOnCameraIdleListener");
	}

	@Override
	protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Only transaction 1 is defined for this listener.
		if (code != 1) {
			return false;
		} else {
			zzb();
			reply.writeNoException();
			return true;
		}
	}
}
