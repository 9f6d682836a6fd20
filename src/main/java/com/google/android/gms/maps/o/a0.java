/*
 * Declares one callback, zzb(), with no arguments or result; b_2 takes it through a nullable
 * a(a0).
 */
package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

public interface a0 extends IInterface {
	void zzb() throws RemoteException;
}
