/*
 * Defines a one-method Binder callback through which a batch operation reports a BatchProgress
 * snapshot to a listener, possibly in another process, and gets a boolean back. The proxy writes
 * the interface token and an optional snapshot, sends transaction 1 and reads the boolean. The
 * stub's onTransact reverses those steps and calls the local implementation. Both sides share the
 * descriptor string and the flag-then-payload layout of BatchProgressParcels, so a change on one
 * side must be mirrored on the other.
 */
package com.galmefen.storage_sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface BatchProgressStatus extends IInterface {

    abstract class BatchProgressStatusStub extends Binder implements BatchProgressStatus {

        private static class BatchProgressStatusProxy implements BatchProgressStatus {
            private IBinder remote;

            BatchProgressStatusProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean onBatchProgress(BatchProgress batchProgress) throws RemoteException {
                boolean z = false;
                // Both parcels come from the platform pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmefen.storage_sdk.IBatchProgressStatus");
                    BatchProgressParcels.writeOptional(obtain, batchProgress, 0);
                    this.remote.transact(1, obtain, obtain2, 0);
                    // Rethrows an exception the stub reported in place of a result; the boolean
                    // int follows only on success.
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

        public BatchProgressStatusStub() {
            attachInterface(this, "com.galmefen.storage_sdk.IBatchProgressStatus");
        }

        /**
         * Returns the local object directly when the binder was created in this process, otherwise
         * wraps the binder in a proxy; null in gives null out.
         */
        public static BatchProgressStatus asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.galmefen.storage_sdk.IBatchProgressStatus");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof BatchProgressStatus)) {
                return new BatchProgressStatusProxy(iBinder);
            }
            return (BatchProgressStatus) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Transaction codes from 1 to 16777215 must begin with this interface's token, and
            // enforceInterface throws if it does not match.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface("com.galmefen.storage_sdk.IBatchProgressStatus");
            }
            // Code 1598968902 is answered with only the descriptor string; every other code goes
            // through the switch.
            if (i != 1598968902) {
                boolean z = false;
                switch (i) {
                    case 1:
                        boolean onBatchProgress = onBatchProgress((BatchProgress) BatchProgressParcels.readOptional(parcel, BatchProgress.CREATOR));
                        parcel2.writeNoException();
                        if (onBatchProgress) {
                            z = true;
                        }
                        // The boolean travels as an int, 1 for true and 0 for false, and the proxy
                        // treats any nonzero value as true.
                        parcel2.writeInt(z ? 1 : 0);
                        return true;
                    default:
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                parcel2.writeString("com.galmefen.storage_sdk.IBatchProgressStatus");
                return true;
            }
        }
    }

    /**
     * Writes an int flag (1 followed by the object, or 0 alone for null) and reads it back the
     * same way, so a null snapshot survives the round trip.
     */
    class BatchProgressParcels {
        static void writeOptional(Parcel parcel, Parcelable parcelable, int i) {
            writeNullableItem(parcel, parcelable, i);
        }

        static Object readOptional(Parcel parcel, Parcelable.Creator creator) {
            return readNullableItem(parcel, creator);
        }

        private static <T> T readNullableItem(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeNullableItem(Parcel parcel, T t, int i) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }
    }

    boolean onBatchProgress(BatchProgress batchProgress) throws RemoteException;
}
