package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Methods here take map geometry and return a d_2 handle. Any call may fail with RemoteException
 * if the far side of the binder is gone. The overloads of a and d differ only by parameter types,
 * so the argument types pick the variant.
 */
public interface a extends IInterface {
	@androidx.annotation.l0
	com.google.android.gms.dynamic.d_2 A0() throws RemoteException;

	@androidx.annotation.l0
	com.google.android.gms.dynamic.d_2 a(float f, int i, int j) throws RemoteException;

	@androidx.annotation.l0
	com.google.android.gms.dynamic.d_2 a(@androidx.annotation.l0 CameraPosition cameraPosition) throws RemoteException;

	@androidx.annotation.l0
	com.google.android.gms.dynamic.d_2 a(@androidx.annotation.l0 LatLng latLng, float f) throws RemoteException;

	@androidx.annotation.l0
	com.google.android.gms.dynamic.d_2 a(@androidx.annotation.l0 LatLngBounds latLngBounds, int i) throws RemoteException;

	@androidx.annotation.l0
	com.google.android.gms.dynamic.d_2 a(@androidx.annotation.l0 LatLngBounds latLngBounds, int i, int j, int k)
			throws RemoteException;

	@androidx.annotation.l0
	com.google.android.gms.dynamic.d_2 c(float f, float g) throws RemoteException;

	@androidx.annotation.l0
	com.google.android.gms.dynamic.d_2 d(float f) throws RemoteException;

	@androidx.annotation.l0
	com.google.android.gms.dynamic.d_2 d(@androidx.annotation.l0 LatLng latLng) throws RemoteException;

	@androidx.annotation.l0
	com.google.android.gms.dynamic.d_2 l0() throws RemoteException;

	@androidx.annotation.l0
	com.google.android.gms.dynamic.d_2 o(float f) throws RemoteException;
}
