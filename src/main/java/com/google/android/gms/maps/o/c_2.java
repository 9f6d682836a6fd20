/*
 * Pairs a(w), which takes a w listener, with deactivate(); b_2 registers one through a(c_2).
 */
package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

public interface c_2 extends IInterface {
	void a(w listener) throws RemoteException;

	void deactivate() throws RemoteException;
}
