/*
 * Client-side proxy for f_2. Each method fills a parcel from M0 with its argument, sends it
 * through a(code, data) with a fixed transaction code, reads the result from the reply and
 * recycles that reply. The codes are 1 for m, 2 for e and 3 for p0, so the far side matches calls
 * by code and not by their order in this class.
 */
package com.google.android.gms.maps.o;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class g1 extends c.a.a.a.e.c.a implements f_2 {
  /**
   * Package-private, so only classes in this package can build one from an IBinder.
   */
  g1(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.maps.internal.IProjectionDelegate");
  }

  @Override
  public final com.google.android.gms.dynamic.IObjectWrapper e(LatLng latLng) throws RemoteException {
    Parcel data = M0();
    c.a.a.a.e.c.m.a(data, latLng);
    Parcel reply = a(2, data);
    com.google.android.gms.dynamic.IObjectWrapper remoteObject = com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
    // The result is read before recycle(), because a recycled Parcel must not be read again.
    reply.recycle();
    return remoteObject;
  }

  @Override
  public final LatLng m(com.google.android.gms.dynamic.IObjectWrapper remoteObject) throws RemoteException {
    Parcel data = M0();
    // The handle goes into data before the code 1 call, whose reply carries the LatLng.
    c.a.a.a.e.c.m.a(data, remoteObject);
    Parcel reply = a(1, data);
    LatLng latLng = c.a.a.a.e.c.m.a(reply, LatLng.CREATOR);
    reply.recycle();
    return latLng;
  }

  @Override
  public final VisibleRegion p0() throws RemoteException {
    // No argument is written, so code 3 alone selects the request.
    Parcel reply = a(3, M0());
    VisibleRegion visibleRegion = c.a.a.a.e.c.m.a(reply, VisibleRegion.CREATOR);
    reply.recycle();
    return visibleRegion;
  }
}
