/*
 * Abstract Binder that also implements IInterface, the receiving side whose onTransact gets
 * incoming transactions; both overrides are final, so subclasses cannot replace them.
 */
package ads.identifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AdvertisingIdStub extends Binder implements IInterface {

    @Override
    public final IBinder asBinder() {
        throw null;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        throw null;
    }
}
