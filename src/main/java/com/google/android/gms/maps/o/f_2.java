package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * e and m convert in opposite directions, LatLng to a d_2 handle and back; p0 gives the
 * VisibleRegion.
 */
public interface f_2 extends IInterface {
	@androidx.annotation.l0
	com.google.android.gms.dynamic.d_2 e(@androidx.annotation.l0 LatLng latLng) throws RemoteException;

	@androidx.annotation.l0
	LatLng m(@androidx.annotation.l0 com.google.android.gms.dynamic.d_2 remoteObject) throws RemoteException;

	@androidx.annotation.l0
	VisibleRegion p0() throws RemoteException;
}
