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

        public static class Proxy2
                implements ISamsungDeviceIdService {
            public IBinder asBinder() {
                return remote;
            }

            public String getOaid()
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    if (!remote.transact(1, parcel, parcel1, 0)) {
                        int noTransaction = Stub.NO_TRANSACTION;
                    }
                    parcel1.readException();
                    return parcel1.readString();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public IBinder remote;

            public Proxy2(IBinder iBinder) {
                remote = iBinder;
            }
        }

        public static final int NO_TRANSACTION;


        static {
            NO_TRANSACTION = 0;
        }
    }
}
