/*
 * Receives a c.a.a.a.e.c.h0; the f0 stub writes the returned boolean into the reply.
 */
package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

public interface g0 extends IInterface {
	boolean a(c.a.a.a.e.c.h0 delegate) throws RemoteException;
}
