/*
 * Declares the Street View panorama delegate's remote calls: boolean-taking A, D, l and p,
 * boolean-returning G, L0, Y and d0, LatLng and String calls overloaded on a and b, a camera call
 * with a long, and listener registrations for b1, d1, x0 and z0. b and k convert in opposite
 * directions between a StreetViewPanoramaOrientation and an IObjectWrapper handle, as e and m do
 * for LatLng in f_2. The f1 callback receives an object of this type from the e1 stub.
 */
package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;
import com.google.android.gms.maps.model.StreetViewSource;

import javax.annotation.Nullable;

public interface g_2 extends IInterface {
	void A(boolean value) throws RemoteException;

	@androidx.annotation.NonNull
	StreetViewPanoramaCamera C0() throws RemoteException;

	void D(boolean value) throws RemoteException;

	boolean G() throws RemoteException;

	boolean L0() throws RemoteException;

	boolean Y() throws RemoteException;

	/**
	 * a(latLng, null) resolves to the StreetViewSource overload, because the int parameter cannot
	 * take null.
	 */
	void a(@androidx.annotation.NonNull LatLng latLng, int value) throws RemoteException;

	void a(@androidx.annotation.NonNull LatLng latLng, int value, @Nullable StreetViewSource streetViewSource) throws RemoteException;

	void a(@androidx.annotation.NonNull LatLng latLng, @Nullable StreetViewSource streetViewSource) throws RemoteException;

	void a(@androidx.annotation.NonNull StreetViewPanoramaCamera streetViewPanoramaCamera, long value) throws RemoteException;

	void a(@Nullable b1 listener) throws RemoteException;

	void a(@Nullable d1 listener) throws RemoteException;

	void a(@Nullable x0 listener) throws RemoteException;

	void a(@Nullable z0 listener) throws RemoteException;

	@androidx.annotation.Nullable
	com.google.android.gms.dynamic.IObjectWrapper b(@androidx.annotation.NonNull StreetViewPanoramaOrientation streetViewPanoramaOrientation)
			throws RemoteException;

	/**
	 * b(null) matches three overloads with unrelated reference types and does not compile without
	 * a cast.
	 */
	void b(@androidx.annotation.NonNull LatLng latLng) throws RemoteException;

	void b(@androidx.annotation.NonNull String value) throws RemoteException;

	boolean d0() throws RemoteException;

	@androidx.annotation.NonNull
	StreetViewPanoramaLocation j0() throws RemoteException;

	/**
	 * The inverse of b: a non-null handle goes in and a non-null orientation comes out.
	 */
	@androidx.annotation.NonNull
	StreetViewPanoramaOrientation k(@androidx.annotation.NonNull com.google.android.gms.dynamic.IObjectWrapper remoteObject)
			throws RemoteException;

	void l(boolean value) throws RemoteException;

	void p(boolean value) throws RemoteException;
}
