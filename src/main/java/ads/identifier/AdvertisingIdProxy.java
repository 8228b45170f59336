/*
 * Base for client-side proxies of a remote advertising-id Binder service. Subclasses build a
 * request with obtainRequestParcel, which writes the interface token, then hand it with a
 * transaction code to transactAndRead, which makes the call and returns the reply.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AdvertisingIdProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected AdvertisingIdProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /**
     * Flags 0 make a blocking two-way call, and readException rethrows any exception the remote
     * side wrote. The request parcel is recycled in every case; the returned reply belongs to the
     * caller to recycle.
     */
    protected final Parcel transactAndRead(int txCode, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(txCode, data, reply, 0);
            reply.readException();
        } catch (final RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }
}
