/*
 * Declares the map delegate's remote calls, each able to throw RemoteException. They are adders
 * that take an options object and return a handle type, a long run of listener registrations
 * overloaded on a, boolean, float and int calls, Bundle-taking calls, and getters. Calls that
 * share a name differ only by parameter type, so the static type of each argument picks the call.
 * y0 returns the f_2 that converts between LatLng and IObjectWrapper and gives the VisibleRegion.
 */
package com.google.android.gms.maps.o;

import android.location.Location;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import javax.annotation.Nullable;

public interface b_2 extends IInterface {
	void D0() throws RemoteException;

	void F(boolean value) throws RemoteException;

	float F0() throws RemoteException;

	boolean H0() throws RemoteException;

	void I(boolean value) throws RemoteException;

	c.a.a.a.e.c.b0 J0() throws RemoteException;

	@androidx.annotation.NonNull
	Location K0() throws RemoteException;

	float X() throws RemoteException;

	c.a.a.a.e.c.b_2 a(PolygonOptions polygonOptions) throws RemoteException;

	c.a.a.a.e.c.e_2 a(PolylineOptions polylineOptions) throws RemoteException;

	/**
	 * Returns the same c.a.a.a.e.c.h0 type that a g0 marker-click listener receives.
	 */
	c.a.a.a.e.c.h0 a(MarkerOptions markerOptions) throws RemoteException;

	c.a.a.a.e.c.h a(TileOverlayOptions tileOverlayOptions) throws RemoteException;

	c.a.a.a.e.c.v a(CircleOptions circleOptions) throws RemoteException;

	c.a.a.a.e.c.y a(GroundOverlayOptions groundOverlayOptions) throws RemoteException;

	void a(int left, int top, int right, int bottom) throws RemoteException;

	void a(@androidx.annotation.NonNull Bundle bundle) throws RemoteException;

	/**
	 * Both overloads take an IObjectWrapper, the handle type that interface a returns. The int is
	 * the only difference between them, and the q1 listener may be null.
	 */
	void a(com.google.android.gms.dynamic.IObjectWrapper remoteObject, int value, @Nullable q1 listener) throws RemoteException;

	void a(com.google.android.gms.dynamic.IObjectWrapper remoteObject, @Nullable q1 listener) throws RemoteException;

	void a(@Nullable a0 listener) throws RemoteException;

	void a(@Nullable a2 listener) throws RemoteException;

	void a(@Nullable c0 listener) throws RemoteException;

	void a(@Nullable c2 listener) throws RemoteException;

	void a(@Nullable c_2 listener) throws RemoteException;

	/**
	 * e0 is the same callback type that d_2 and e_2 accept, and its a method receives this b_2
	 * type.
	 */
	void a(e0 listener) throws RemoteException;

	void a(@Nullable e2 listener) throws RemoteException;

	void a(@Nullable g0 listener) throws RemoteException;

	void a(@Nullable g2 listener) throws RemoteException;

	void a(@Nullable i0 listener) throws RemoteException;

	void a(i1 listener) throws RemoteException;

	void a(i1 listener, @Nullable com.google.android.gms.dynamic.IObjectWrapper remoteObject) throws RemoteException;

	void a(@Nullable i2 listener) throws RemoteException;

	void a(@Nullable k0 listener) throws RemoteException;

	void a(@Nullable k2 listener) throws RemoteException;

	void a(@Nullable m0 listener) throws RemoteException;

	void a(@Nullable m2 listener) throws RemoteException;

	void a(@Nullable o listener) throws RemoteException;

	void a(@Nullable p0 listener) throws RemoteException;

	void a(@Nullable q listener) throws RemoteException;

	void a(@Nullable r0 listener) throws RemoteException;

	void a(@Nullable s listener) throws RemoteException;

	void a(@Nullable t0 listener) throws RemoteException;

	void a(@Nullable u listener) throws RemoteException;

	void a(@Nullable v0 listener) throws RemoteException;

	void a(@Nullable v1 listener) throws RemoteException;

	void a(@Nullable y listener) throws RemoteException;

	/**
	 * Unlike the other one-argument a overloads, this one returns a boolean, and the style may be
	 * null.
	 */
	boolean a(@Nullable MapStyleOptions mapStyleOptions) throws RemoteException;

	int a0() throws RemoteException;

	void b(@androidx.annotation.NonNull Bundle bundle) throws RemoteException;

	/**
	 * Accepts null bounds.
	 */
	void b(@Nullable LatLngBounds latLngBounds) throws RemoteException;

	void c(@androidx.annotation.NonNull Bundle bundle) throws RemoteException;

	void clear() throws RemoteException;

	void f(@androidx.annotation.NonNull com.google.android.gms.dynamic.IObjectWrapper remoteObject) throws RemoteException;

	void f(boolean value) throws RemoteException;

	/**
	 * Of the calls that take a boolean, only h also returns one; F, I, f and v return nothing.
	 */
	boolean h(boolean value) throws RemoteException;

	boolean h0() throws RemoteException;

	void j() throws RemoteException;

	/**
	 * j, k and v are overloaded by arity and type. k(3) resolves to k(int) and k(3f) to k(float),
	 * while j(null) resolves to j(String) because j(float) cannot take null.
	 */
	void j(float value) throws RemoteException;

	void j(@Nullable String value) throws RemoteException;

	void k(float value) throws RemoteException;

	void k(int value) throws RemoteException;

	/**
	 * Returns a non-null CameraPosition, the same type that a2 listeners receive.
	 */
	@androidx.annotation.NonNull
	CameraPosition k0() throws RemoteException;

	void l() throws RemoteException;

	/**
	 * Like f(IObjectWrapper), this requires a non-null handle.
	 */
	void l(@androidx.annotation.NonNull com.google.android.gms.dynamic.IObjectWrapper remoteObject) throws RemoteException;

	void m() throws RemoteException;

	void n() throws RemoteException;

	void o() throws RemoteException;

	void onLowMemory() throws RemoteException;

	boolean q0() throws RemoteException;

	boolean s0() throws RemoteException;

	void t0() throws RemoteException;

	void v() throws RemoteException;

	void v(boolean value) throws RemoteException;

	@androidx.annotation.NonNull
	j v0() throws RemoteException;

	boolean x0() throws RemoteException;

	/**
	 * The f_2 result has the same type that g1 implements over a binder.
	 */
	@androidx.annotation.NonNull
	f_2 y0() throws RemoteException;
}
