/*
 * Listener whose b() receives a CameraPosition; b_2 registers one through its nullable a(a2).
 */
package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;

public interface a2 extends IInterface {
	void b(CameraPosition cameraPosition) throws RemoteException;
}
