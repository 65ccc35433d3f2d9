/*
 * Defines a Binder interface through which a caller asks another party, possibly in another
 * process, to build a PendingIntent from two ints and an Intent, receiving the result or null. The
 * proxy writes the token, an int, an optional Intent and a second int in that order and sends
 * transaction 1. The stub reads them in the same order, calls the local createPendingIntent and
 * writes the result back as an optional item. The descriptor string and this argument order are
 * shared by both sides.
 */
package com.galmefen.storage_sdk;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface PendingIntentCreator extends IInterface {

    abstract class PendingIntentCreatorStub extends Binder implements PendingIntentCreator {

        private static class PendingIntentCreatorProxy implements PendingIntentCreator {
            private IBinder remote;

            PendingIntentCreatorProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public PendingIntent createPendingIntent(int i, Intent intent, int i2) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmefen.storage_sdk.IPendingIntentCreator");
                    obtain.writeInt(i);
                    // The Intent may be null, in which case only a 0 flag is written for it.
                    PendingIntentParcels.writeOptional(obtain, intent, 0);
                    obtain.writeInt(i2);
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                    // A 0 flag in the reply yields null instead of a PendingIntent.
                    return (PendingIntent) PendingIntentParcels.readOptional(obtain2, PendingIntent.CREATOR);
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

        public PendingIntentCreatorStub() {
            attachInterface(this, "com.galmefen.storage_sdk.IPendingIntentCreator");
        }

        /**
         * Returns the local object when the binder was created in this process, otherwise wraps it
         * in a proxy; null in gives null out.
         */
        public static PendingIntentCreator asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.galmefen.storage_sdk.IPendingIntentCreator");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof PendingIntentCreator)) {
                return new PendingIntentCreatorProxy(iBinder);
            }
            return (PendingIntentCreator) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Codes from 1 to 16777215 must begin with this interface's token, or enforceInterface
            // throws.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface("com.galmefen.storage_sdk.IPendingIntentCreator");
            }
            // Code 1598968902 is answered with only the descriptor string.
            if (i != 1598968902) {
                switch (i) {
                    case 1:
                        // Java evaluates arguments left to right, so the reads happen in the
                        // proxy's write order: int, optional Intent, int.
                        PendingIntent createPendingIntent = createPendingIntent(parcel.readInt(), (Intent) PendingIntentParcels.readOptional(parcel, Intent.CREATOR), parcel.readInt());
                        parcel2.writeNoException();
                        // Write flag 1 marks the PendingIntent as a return value when it is
                        // written into the reply.
                        PendingIntentParcels.writeOptional(parcel2, createPendingIntent, 1);
                        return true;
                    default:
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                parcel2.writeString("com.galmefen.storage_sdk.IPendingIntentCreator");
                return true;
            }
        }
    }

    /**
     * Uses the same int-flag-then-payload layout as the proxy and stub, so a null Intent or a null
     * PendingIntent crosses as a single 0.
     */
    class PendingIntentParcels {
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

    PendingIntent createPendingIntent(int i, Intent intent, int i2) throws RemoteException;
}
