package credentials;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for client side proxies of remote services.
 */
public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        binder = remote;
        this.descriptor = descriptor;
    }

    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel createRequestParcel() {
        Parcel request = Parcel.obtain();
        // The receiving side checks this interface token against its own descriptor before it
        // reads any arguments.
        request.writeInterfaceToken(descriptor);
        return request;
    }

    /**
     * Performs a blocking call on the remote binder and rethrows an exception written by the remote side.
     * Both the request and the reply parcel are recycled afterwards.
     *
     * @param code transaction code to put into service request.
     * @param data request parcel previously allocated with {@link #createRequestParcel()}.
     * @throws RemoteException when the call fails or the remote side reported an exception
     */
    protected final void transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            // Turns an exception that the remote side wrote into the reply into a local throw.
            reply.readException();
        } finally {
            // The request is recycled here as well, so callers must not touch it after transact
            // returns.
            data.recycle();
            reply.recycle();
        }
    }
}
