/*
 * Receives a b_2; d0 supplies it for code 1 as null, a local object or a t1 proxy.
 */
package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

public interface e0 extends IInterface {
	void a(b_2 delegate) throws RemoteException;
}
