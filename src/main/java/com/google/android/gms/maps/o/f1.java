/*
 * Receives a g_2; e1 supplies it for code 1 as null, a local object or a j1 proxy.
 */
package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

public interface f1 extends IInterface {
	void a(g_2 delegate) throws RemoteException;
}
