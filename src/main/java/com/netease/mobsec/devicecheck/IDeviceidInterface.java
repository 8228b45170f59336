/*
 * Declares a one-call Binder interface that fetches an identifier string from a remote service,
 * and a Proxy that carries the call over an IBinder. getOaid writes the interface token, sends
 * transaction code 1, then reads a status header and a string from the reply.
 */
package com.netease.mobsec.devicecheck;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceidInterface
        extends IInterface {
    public abstract String getOaid()
            throws RemoteException;

    public static abstract class Stub
            extends Binder
            implements IDeviceidInterface {

        public static class Proxy
                implements IDeviceidInterface {
            public IBinder asBinder() {
                return mRemote;
            }

            public String getOaid()
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    if (!mRemote.transact(1, parcel, reply, 0)) {
                        int noTransaction = Stub.NO_TRANSACTION;
                    }
                    // readException runs before readString because the service writes its status
                    // first. If the service reported an exception, it is rethrown here and no
                    // string is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels come from a pool and go back to it in finally, even when
                    // transact or a read throws.
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public IBinder mRemote;

            public Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }
        }

        public static final int NO_TRANSACTION;


        static {
            NO_TRANSACTION = 0;
        }
    }
}
