/*
 * Maps code 1 to the e2 callback zzb(); no arguments are read from data, and the reply holds only
 * the no-exception header.
 */
package com.google.android.gms.maps.o;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class d2 extends c.a.a.a.e.c.l implements e2 {
	public d2() {
		super("com.google.android.gms.maps.internal.IOnCameraMoveCanceledListener");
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
