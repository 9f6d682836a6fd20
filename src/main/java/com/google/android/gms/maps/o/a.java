package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Methods here take map geometry and return an IObjectWrapper handle. Any call may fail with RemoteException
 * if the far side of the binder is gone. The overloads of a and d differ only by parameter types,
 * so the argument types pick the variant.
 */
public interface a extends IInterface {
	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper A0() throws RemoteException;

	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper a(float f, int i, int j) throws RemoteException;

	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper a(@androidx.annotation.NonNull CameraPosition cameraPosition) throws RemoteException;

	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper a(@androidx.annotation.NonNull LatLng latLng, float f) throws RemoteException;

	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper a(@androidx.annotation.NonNull LatLngBounds latLngBounds, int i) throws RemoteException;

	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper a(@androidx.annotation.NonNull LatLngBounds latLngBounds, int i, int j, int k)
			throws RemoteException;

	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper c(float f, float g) throws RemoteException;

	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper d(float f) throws RemoteException;

	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper d(@androidx.annotation.NonNull LatLng latLng) throws RemoteException;

	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper l0() throws RemoteException;

	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper o(float f) throws RemoteException;
}
