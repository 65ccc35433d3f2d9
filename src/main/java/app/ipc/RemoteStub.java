/*
 * Receives Binder calls: it registers itself under the given descriptor and passes incoming calls
 * to onCustomTransact. Subclasses override onCustomTransact, and by default it reports every call
 * as unhandled.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int transactCode, Parcel data, Parcel reply, int flags) throws RemoteException {
        // коды выше LAST_CALL_TRANSACTION обрабатывает базовый Binder
        if (transactCode > IBinder.LAST_CALL_TRANSACTION) {
            // Codes above LAST_CALL_TRANSACTION go to Binder first. They reach onCustomTransact
            // only if Binder declines them.
            if (super.onTransact(transactCode, data, reply, flags)) {
                return true;
            }
        } else {
            // For ordinary codes, the parcel must start with the matching interface token, or
            // enforceInterface throws before any subclass code runs.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return onCustomTransact(transactCode, data, reply, flags);
    }

    protected boolean onCustomTransact(int transactCode, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
