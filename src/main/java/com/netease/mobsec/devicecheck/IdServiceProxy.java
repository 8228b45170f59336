/*
 * Implements a client-side Binder proxy with two calls on a remote service. getIdentifier reads a
 * string through transaction 1. setEnabled sends a boolean through transaction 2 and returns the
 * boolean the service answers. Both calls write an interface token built by IoUtils.decodeString
 * before any arguments.
 */
package com.netease.mobsec.devicecheck;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class IdServiceProxy
        implements IInterface {
    public IdServiceProxy(IBinder iBinder) {
        remote = iBinder;
    }

    public final boolean setEnabled(boolean enabled)
            throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(IoUtils.decodeString(new char[]{}, ""));
            // The boolean is sent as the int 1 or 0. The reply flag is read back the same way, and
            // any non-zero value means true.
            parcel.writeInt(enabled ? 1 : 0);
            remote.transact(2, parcel, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    public final IBinder asBinder() {
        return remote;
    }

    public final String getIdentifier()
            throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(IoUtils.decodeString(new char[]{}, ""));
            remote.transact(1, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    /**
     * The binder is fixed at construction and also returned by asBinder.
     */
    public final IBinder remote;
}
