package com.google.android.gms.maps.o;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub for IOnMapReadyCallback; transaction 1 turns the sent binder into a b_2 for e0.a.
 */
public abstract class d0 extends c.a.a.a.e.c.l implements e0 {
	public d0() {
		super("com.google.android.gms.maps.internal.IOnMapReadyCallback");
	}

	@Override
	protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Only transaction 1 is defined for this callback.
		if (code != 1) {
			return false;
		} else {
			// A null binder is passed on as a null delegate, so e0.a implementations must accept
			// null.
			IBinder binder = data.readStrongBinder();
			b_2 delegate;
			if (binder == null) {
				delegate = null;
			} else {
				// Use the in-process implementation when there is one, otherwise a proxy over the binder.
				IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate");
				delegate = local instanceof b_2 ? (b_2) local : new t1(binder);
			}
			a(delegate);
			reply.writeNoException();
			return true;
		}
	}
}
