/*
 * Defines a Binder callback that carries two long values to a listener, possibly in another
 * process, and returns a boolean from it. The proxy writes the interface token and both longs and
 * sends transaction 1. The stub's onTransact checks the token, reads the longs in the same order,
 * calls the local onProgress and writes the answer back as an int.
 */
package com.galmefen.storage_sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ProgressStatus extends IInterface {

    abstract class ProgressStatusStub extends Binder implements ProgressStatus {

        private static class ProgressStatusProxy implements ProgressStatus {
            private IBinder remote;

            ProgressStatusProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean onProgress(long j, long j2) throws RemoteException {
                boolean z = false;
                // Both parcels are recycled in finally, even when transact or readException
                // throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmefen.storage_sdk.IProgressStatus");
                    obtain.writeLong(j);
                    obtain.writeLong(j2);
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public ProgressStatusStub() {
            attachInterface(this, "com.galmefen.storage_sdk.IProgressStatus");
        }

        /**
         * Returns the local object when the binder was created in this process, otherwise wraps it
         * in a proxy; null in gives null out.
         */
        public static ProgressStatus asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.galmefen.storage_sdk.IProgressStatus");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ProgressStatus)) {
                return new ProgressStatusProxy(iBinder);
            }
            return (ProgressStatus) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Codes from 1 to 16777215 must begin with this interface's token, or enforceInterface
            // throws.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface("com.galmefen.storage_sdk.IProgressStatus");
            }
            // Code 1598968902 is answered with only the descriptor string.
            if (i != 1598968902) {
                boolean z = false;
                switch (i) {
                    case 1:
                        // Java evaluates arguments left to right, so the first long read becomes j
                        // and the second j2, matching the proxy's write order.
                        boolean onProgress = onProgress(parcel.readLong(), parcel.readLong());
                        parcel2.writeNoException();
                        if (onProgress) {
                            z = true;
                        }
                        // Sent as 1 or 0, and the proxy treats any nonzero value as true.
                        parcel2.writeInt(z ? 1 : 0);
                        return true;
                    default:
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                parcel2.writeString("com.galmefen.storage_sdk.IProgressStatus");
                return true;
            }
        }
    }

    boolean onProgress(long j, long j2) throws RemoteException;
}
