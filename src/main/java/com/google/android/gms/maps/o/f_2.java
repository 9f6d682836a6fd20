/*
 * Projection calls: e turns a LatLng into an IObjectWrapper handle, m turns a handle back into a
 * LatLng, and p0 returns the VisibleRegion. g1 implements all three over a binder, and b_2.y0
 * returns this type.
 */
package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public interface f_2 extends IInterface {
	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper e(@androidx.annotation.NonNull LatLng latLng) throws RemoteException;

	@androidx.annotation.NonNull
	LatLng m(@androidx.annotation.NonNull com.google.android.gms.dynamic.IObjectWrapper remoteObject) throws RemoteException;

	@androidx.annotation.NonNull
	VisibleRegion p0() throws RemoteException;
}
