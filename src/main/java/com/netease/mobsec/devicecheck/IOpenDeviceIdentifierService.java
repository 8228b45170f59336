/*
 * Declares a Binder interface for a remote identifier service with two calls, and a Proxy that
 * sends each call over an IBinder. Both calls write the same interface token and send their own
 * transaction code: 1 for getOaid and 2 for isTrackLimited. Each then checks the reply for a
 * remote exception and reads one value. OaidProvider wraps the binder it gets from a bound service
 * in this Proxy.
 */
package com.netease.mobsec.devicecheck;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOpenDeviceIdentifierService
        extends IInterface {
    public abstract boolean isTrackLimited()
            throws RemoteException;

    public abstract String getOaid()
            throws RemoteException;

    public static abstract class Stub
            extends Binder
            implements IOpenDeviceIdentifierService {

        public static final int NO_TRANSACTION;

        public static class Proxy
                implements IOpenDeviceIdentifierService {
            public IBinder asBinder() {
                return remote;
            }

            public boolean isTrackLimited()
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    // Transaction code 2 selects the limit flag. The service must use the same
                    // numbering, or the reply will hold data for the other call.
                    if (!remote.transact(2, parcel, reply, 0)) {
                        int noTransaction = Stub.NO_TRANSACTION;
                    }
                    boolean flag = false;
                    reply.readException();
                    // The flag arrives as an int. Any non-zero value reads as true and 0 reads as
                    // false, so a reply of 1 gives true.
                    if (reply.readInt() != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public String getOaid()
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    if (!remote.transact(1, parcel, reply, 0)) {
                        int noTransaction = Stub.NO_TRANSACTION;
                    }
                    // A remote exception is rethrown before the string is read, so a returned
                    // value always comes from a successful call.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // The reply is recycled before the request, and both are recycled on every
                    // exit path.
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public IBinder remote;

            public Proxy(IBinder iBinder) {
                remote = iBinder;
            }
        }


        static {
            NO_TRANSACTION = 0;
        }
    }
}
