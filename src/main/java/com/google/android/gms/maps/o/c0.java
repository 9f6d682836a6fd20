/*
 * Listener given a LatLng; the b0 stub calls it for code 1, and b_2 registers it.
 */
package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface c0 extends IInterface {
	void a(LatLng latLng) throws RemoteException;
}
