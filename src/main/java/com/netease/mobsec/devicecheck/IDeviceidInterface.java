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

        public static class Proxy2
                implements IDeviceidInterface {
            public IBinder asBinder() {
                return mRemote;
            }

            public String getOaid()
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    if (!mRemote.transact(1, parcel, parcel1, 0)) {
                        int noTransaction = Stub.NO_TRANSACTION;
                    }
                    parcel1.readException();
                    return parcel1.readString();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public IBinder mRemote;

            public Proxy2(IBinder iBinder) {
                mRemote = iBinder;
            }
        }

        public static final int NO_TRANSACTION;


        static {
            NO_TRANSACTION = 0;
        }
    }
}
