/*
 * Listener that receives a StreetViewPanoramaOrientation; the a1 stub calls it for code 1, and g_2
 * registers it with a(b1).
 */
package com.google.android.gms.maps.o;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

public interface b1 extends IInterface {
	void a(StreetViewPanoramaOrientation streetViewPanoramaOrientation) throws RemoteException;
}
