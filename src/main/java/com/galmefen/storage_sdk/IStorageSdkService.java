/*
 * Defines the storage service's binder entry point: one call that posts a notification and four
 * that hand out the service's sub-interfaces as binders. Stub.asInterface returns either the local
 * object or a Proxy2. Proxy2 writes the interface token, the arguments and a transact code;
 * Stub.onTransact checks the token, runs the method, and writes an exception header before any
 * result. The nested ParcelUtils marshals the one nullable argument with a presence flag, and it
 * is the ParcelUtils that code inside this interface refers to, not the top-level class of the
 * same name.
 */
package com.galmefen.storage_sdk;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Binder interface for the storage service. Stub dispatches transaction codes 1 to 5 to these
 * methods, and Proxy2 sends the same codes from the client side.
 */
public interface IStorageSdkService extends IInterface {

    /**
     * Each getter returns another service interface. On the proxy side, the binder in the reply is
     * wrapped by that interface's own asInterface.
     */
    MediaManager getDeviceService() throws RemoteException;

    StorageSDKFileManager getStorageInfo() throws RemoteException;

    void showNotification(Notification notification) throws RemoteException;

    ProgressCallback getProgressCallback() throws RemoteException;

    VolumeManager getMountService() throws RemoteException;

    /**
     * Only Stub and Proxy2 read and write this presence-flag format, so both ends must use it for
     * the notification argument.
     */
    class ParcelUtils {

        /**
         * Reads a value written by writeParcelable: an int presence flag, then the object only
         * when the flag is non-zero.
         */
        static Object readParcelable(@NonNull Parcel source, @NonNull Parcelable.Creator<?> creator) {
            return readFromParcel(source, creator);
        }

        /**
         * A null value is written as a single 0 int, so the reader returns null without calling
         * the creator.
         */
        static void writeParcelable(@NonNull Parcel out, @Nullable Parcelable value, int parcelableFlags) {
            writeToParcel(out, value, parcelableFlags);
        }

        @Nullable
        private static <T> T readFromParcel(@NonNull Parcel p, @NonNull Parcelable.Creator<T> creator) {
            T result = null;
            int i = p.readInt();
            // Any non-zero flag means an object follows; the writer always uses 1.
            if (i != 0) {
                result = creator.createFromParcel(p);
            }
            return result;
        }

        private static <T extends Parcelable> void writeToParcel(@NonNull Parcel p, @Nullable T value, int flags) {
            // The flag comes before the object's own data, so readFromParcel can decide from the
            // first int alone whether to call the creator.
            if (value != null) {
                p.writeInt(1);
                value.writeToParcel(p, flags);
            } else {
                p.writeInt(0);
            }
        }
    }

    /**
     * Server-side base. Subclasses implement the five methods and receive calls through
     * onTransact.
     */
    abstract class Stub extends Binder implements IStorageSdkService {

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface finds it when the
            // caller is in the same process.
            attachInterface(this, "com.galmefen.storage_sdk.IStorageSDKService");
        }

        /**
         * Returns null for a null binder. Returns the local object for a same-process binder, so
         * no parcels are used. Otherwise wraps the binder in Proxy2.
         */
        public static IStorageSdkService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // The descriptor string is repeated literally in the constructor, in onTransact and in
            // every proxy method. All copies must be identical, including the IStorageSDKService
            // spelling, or the local lookup and the token check fail.
            IInterface localInterface = binder.queryLocalInterface("com.galmefen.storage_sdk.IStorageSDKService");
            if ((localInterface != null) && (localInterface instanceof IStorageSdkService)) {
                return (IStorageSdkService) localInterface;
            }
            return new Proxy2(binder);
        }

        /**
         * The stub is itself the binder, so passing it to another process sends this object.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * i is the transaction code, parcel the request, parcel2 the reply and i2 the call flags,
         * as passed on to Binder.onTransact.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only user codes in 1..16777215 carry an interface token. System codes such as the
            // descriptor query below arrive without one and must skip the check.
            if ((i >= 1) && (i <= 16777215)) {
                // A token mismatch makes enforceInterface throw SecurityException, so no method
                // runs for a caller that used another descriptor.
                parcel.enforceInterface("com.galmefen.storage_sdk.IStorageSDKService");
            }
            switch (i) {
                case 1: {
                    // The reply gets writeNoException before any result because every proxy method
                    // calls readException before reading the result.
                    Notification notification = (Notification) ParcelUtils.readParcelable(parcel, Notification.CREATOR);
                    // A null notification from the proxy arrives here as null, because its
                    // presence flag was 0.
                    showNotification(notification);
                    parcel2.writeNoException();
                    // Returning true tells Binder the code was handled and the reply is complete.
                    return true;
                }
                case 2: {
                    ProgressCallback _result = getProgressCallback();
                    parcel2.writeNoException();
                    // writeStrongInterface writes the result's binder, or a null binder when the
                    // service returns null.
                    parcel2.writeStrongInterface(_result);
                    return true;
                }
                case 3: {
                    VolumeManager _result = getMountService();
                    parcel2.writeNoException();
                    parcel2.writeStrongInterface(_result);
                    return true;
                }
                case 4: {
                    MediaManager _result = getDeviceService();
                    parcel2.writeNoException();
                    parcel2.writeStrongInterface(_result);
                    return true;
                }
                case 5: {
                    StorageSDKFileManager _result = getStorageInfo();
                    parcel2.writeNoException();
                    parcel2.writeStrongInterface(_result);
                    return true;
                }
                // Descriptor query: the reply is the descriptor string alone, with no exception
                // header.
                case 1598968902: {
                    // This code lies outside the checked range, so it is answered without
                    // enforceInterface and any caller can learn the descriptor.
                    parcel2.writeString("com.galmefen.storage_sdk.IStorageSDKService");
                    return true;
                }
                default:
                    break;
            }
            // Codes not handled above go to Binder, which returns false for codes it does not
            // know.
            return super.onTransact(i, parcel, parcel2, i2);
        }

        /**
         * Client-side marshalling. Each transact code must equal the matching case in
         * Stub.onTransact, or the call reaches the wrong method.
         */
        private static class Proxy2 implements IStorageSdkService {

            /**
             * All transactions go to this binder. asBinder hands out the same object, so passing
             * the proxy on forwards the remote binder, not the proxy.
             */
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            public void showNotification(Notification notification) throws RemoteException {
                // Parcels come from a shared pool, which is why both are recycled in finally.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Written first because the stub enforces this token for every code in
                    // 1..16777215.
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKService");
                    ParcelUtils.writeParcelable(_data, notification, 0);
                    // Flags 0 makes this a blocking call that waits for the reply, so
                    // readException sees the stub's exception header.
                    remote.transact(1, _data, _reply, 0);
                    // Rethrows an exception reported by the server, so no result is read after a
                    // failed call.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws. Any
                    // result binder has already been read by then.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public ProgressCallback getProgressCallback() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKService");
                    // The reply is read in the order the stub writes it: the exception header
                    // first, then the binder.
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return ProgressCallback.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public VolumeManager getMountService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKService");
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    return VolumeManager.VolumeManagerStub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public MediaManager getDeviceService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKService");
                    remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    return MediaManager.MediaManagerStub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public StorageSDKFileManager getStorageInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKService");
                    remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    return StorageSDKFileManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
