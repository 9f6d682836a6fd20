/*
 * No-argument zzb() callback; the b2 stub calls it for code 1.
 */
package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

public interface c2 extends IInterface {
	void zzb() throws RemoteException;
}
