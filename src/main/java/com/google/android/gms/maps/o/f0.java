/*
 * Dispatches code 1 to a g0 listener. The strong binder read from data goes through
 * c.a.a.a.e.c.g0.a to a(...), and the listener's boolean result is returned in the reply.
 */
package com.google.android.gms.maps.o;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class f0 extends c.a.a.a.e.c.l implements g0 {
	public f0() {
		super("com.google.android.gms.maps.internal.IOnMarkerClickListener");
	}

	@Override
	protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Only transaction 1 is defined for this listener.
		if (code != 1) {
			return false;
		} else {
			boolean execute = a(c.a.a.a.e.c.g0.a(data.readStrongBinder()));
			reply.writeNoException();
			// The reply holds the no-exception header first and the boolean after it; swapping
			// these writes would change the reply's layout.
			c.a.a.a.e.c.m.a(reply, execute);
			return true;
		}
	}
}
