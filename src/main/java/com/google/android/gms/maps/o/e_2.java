/*
 * Declares the same Bundle, no-argument, a(e0) and getMap calls as d_2, plus S(), which returns a
 * non-null IObjectWrapper.
 */
package com.google.android.gms.maps.o;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface e_2 extends IInterface {
	@androidx.annotation.NonNull
	com.google.android.gms.dynamic.IObjectWrapper S() throws RemoteException;

	void a(@androidx.annotation.NonNull Bundle bundle) throws RemoteException;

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
}
