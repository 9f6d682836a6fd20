/*
 * Declares a map delegate's remote calls. a(IObjectWrapper, GoogleMapOptions, Bundle) takes a
 * handle, optional options and a Bundle. a(e0) registers the callback that the d0 stub hands a
 * b_2, while getMap returns a b_2 directly. The remaining Bundle and no-argument calls share names
 * with b_2's, and I() and z() appear here but not in e_2.
 */
package com.google.android.gms.maps.o;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

import javax.annotation.Nullable;

public interface d_2 extends IInterface {
	boolean I() throws RemoteException;

	/**
	 * This is the only member here that returns an IObjectWrapper; all three arguments must be
	 * non-null.
	 */
	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper a(@androidx.annotation.NonNull com.google.android.gms.dynamic.IObjectWrapper remoteObject,
			@androidx.annotation.NonNull com.google.android.gms.dynamic.IObjectWrapper otherObject, @androidx.annotation.NonNull Bundle bundle)
			throws RemoteException;

	void a(@androidx.annotation.NonNull Bundle bundle) throws RemoteException;

	/**
	 * GoogleMapOptions may be null, but the handle and the Bundle may not.
	 */
	void a(@androidx.annotation.NonNull com.google.android.gms.dynamic.IObjectWrapper remoteObject, @Nullable GoogleMapOptions googleMapOptions,
			@androidx.annotation.NonNull Bundle bundle) throws RemoteException;

	void a(e0 callback) throws RemoteException;

	void b(@androidx.annotation.NonNull Bundle bundle) throws RemoteException;

	void c(@androidx.annotation.NonNull Bundle bundle) throws RemoteException;

	@androidx.annotation.NonNull
	b_2 getMap() throws RemoteException;

	void j() throws RemoteException;

	void l() throws RemoteException;

	void m() throws RemoteException;

	void n() throws RemoteException;

	void o() throws RemoteException;

	void onLowMemory() throws RemoteException;

	void v() throws RemoteException;

	void z() throws RemoteException;
}
