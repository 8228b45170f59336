/*
 * Declares a one-call Binder interface for fetching an identifier string, and a Proxy that sends
 * the call as transaction 1 under its own interface token. The steps match the other identifier
 * proxies: write the token, transact, check for a remote exception, then read a string.
 */
package com.netease.mobsec.devicecheck;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISamsungDeviceIdService
        extends IInterface {
    public abstract String getOaid()
            throws RemoteException;

    public static abstract class Stub
            extends Binder
            implements ISamsungDeviceIdService {

        public static class Proxy
                implements ISamsungDeviceIdService {
            public IBinder asBinder() {
                return remote;
            }

            public String getOaid()
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    if (!remote.transact(1, parcel, reply, 0)) {
                        int noTransaction = Stub.NO_TRANSACTION;
                    }
                    // If the service reported an exception, it is rethrown here, so readString
                    // runs only after a successful status.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Pooled parcels are returned in finally whether the call succeeded or threw.
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public IBinder remote;

            public Proxy(IBinder iBinder) {
                remote = iBinder;
            }
        }

        public static final int NO_TRANSACTION;


        static {
            NO_TRANSACTION = 0;
        }
    }
}
