/*
 * No-argument zzb() callback; the f2 stub calls it for code 1, and b_2 takes it through a(g2).
 */
package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

public interface g2 extends IInterface {
	void zzb() throws RemoteException;
}
