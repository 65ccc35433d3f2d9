package credentials;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        // This lets queryLocalInterface return this object for the descriptor, so callers in the
        // same process skip a proxy.
        attachInterface(this, descriptor);
    }

    @Override public final IBinder asBinder() {
        return this;
    }

    // To be overridden in concrete service classes.
    protected boolean dispatch(int code, Parcel request, Parcel reply, int flags) throws RemoteException {
        // Throwing null raises a NullPointerException, so any call that reaches here fails unless
        // a subclass overrides this method.
        throw null;
    }

    // Codes above the user range go to Binder first; user codes must carry this interface's token.
    @Override
    public final boolean onTransact(int code, Parcel request, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, request, reply, flags)) {
                return true;
            }
        } else {
            request.enforceInterface(getInterfaceDescriptor());
        }
        // System codes that Binder did not handle also end up here.
        return dispatch(code, request, reply, flags);
    }
}
