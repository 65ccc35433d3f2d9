/*
 * Binder interface for receiving device batches. A Stub is the receiving side. asInterface returns
 * the Stub directly in the same process and otherwise wraps the binder in a Proxy, which parcels
 * the BatchResult into transaction 1 for the Stub's onTransact to unparcel.
 */
package com.galmefen.storage_sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder callback of the device binder: receives each batch of attached and detached devices.
 */
public interface BatchListener extends IInterface {

    /**
     * Both sides must use the same descriptor; enforceInterface rejects calls whose token differs.
     */
    String DESCRIPTOR = "com.galmefen.storage_sdk.IBatchListener";

    void onBatch(BatchResult result) throws RemoteException;

    abstract class Stub extends Binder implements BatchListener {

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface find this object in its
            // own process.
            attachInterface(this, DESCRIPTOR);
        }

        public static BatchListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Same-process callers get the object itself, so calls skip parcelling.
            if (local instanceof BatchListener) {
                return (BatchListener) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                // Standard reply to the binder's interface query: the descriptor string.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == 1) {
                data.enforceInterface(DESCRIPTOR);
                // Read with the ProgressCallback.Stub helper that pairs with writeNullable in the
                // Proxy.
                onBatch(ProgressCallback.Stub.readNullable(data, BatchResult.CREATOR));
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements BatchListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onBatch(BatchResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ProgressCallback.Stub.writeNullable(data, result, 0);
                    // Flags 0 make this a two-way call that waits for the reply; readException
                    // rethrows an exception raised on the receiving side.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally so the parcels go back to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
