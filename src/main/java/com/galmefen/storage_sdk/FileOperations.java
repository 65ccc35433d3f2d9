/*
 * Binder client for file operations in another process. asInterface returns the local
 * implementation when the binder carries one, and otherwise a proxy that marshals each call. Every
 * proxy call writes the interface token, then its arguments as nullable parcelables, sends a fixed
 * transaction code from 1 to 7, rethrows any exception recorded in the reply and reads back the
 * result. ParcelHelper defines the nullable encoding, a presence int followed by the object, and
 * both sides must read and write it the same way.
 */
package com.galmefen.storage_sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface FileOperations extends IInterface {
    StorageError getChildInfo(StoragePath storagePath, FileInfo fileInfo) throws RemoteException;

    StorageError getEntryInfo(StoragePath storagePath) throws RemoteException;

    FileInfo getParentEntry(StoragePath storagePath) throws RemoteException;

    long getSize(StoragePath storagePath) throws RemoteException;

    StorageError updateAttributes(StoragePath storagePath, FileInfo fileInfo) throws RemoteException;

    BatchProgress sendRequest(BatchProgress batchProgress) throws RemoteException;

    ParcelFileDescriptor openDescriptor(StoragePath storagePath, FileInfo fileInfo) throws RemoteException;

    /**
     * Holds asInterface and the proxy it falls back to.
     */
    public static abstract class FileOperationsStub extends Binder implements FileOperations {
        public static FileOperations asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.galmefen.storage_sdk.IStorageSDKFileOperations");
            // A local object of another type under the same descriptor also falls back to a proxy,
            // so a non-null binder always yields a FileOperations.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof FileOperations)) ? new FileOperationsProxy(iBinder) : (FileOperations) queryLocalInterface;
        }

        private static class FileOperationsProxy implements FileOperations {
            /**
             * Binder of the remote process; every call transacts through it, and asBinder returns
             * it.
             */
            private IBinder remote;

            FileOperationsProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public BatchProgress sendRequest(BatchProgress batchProgress) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token names the interface so the receiving side can check that the
                    // caller targets the right descriptor.
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileOperations");
                    ParcelHelper.writeParcelable(data, batchProgress, 0);
                    // Flags 0 makes the call synchronous, so it blocks until the reply is filled.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception written by the remote side before any result is read,
                    // so a failed call never yields a partial value.
                    reply.readException();
                    // A zero presence int in the reply gives null, so callers must handle a null
                    // BatchProgress.
                    return (BatchProgress) ParcelHelper.readParcelable(reply, BatchProgress.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageError getEntryInfo(StoragePath storagePath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileOperations");
                    ParcelHelper.writeParcelable(data, storagePath, 0);
                    // Code 2 takes only the path, and the receiving side must use the same number
                    // for each method.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return (StorageError) ParcelHelper.readParcelable(reply, StorageError.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageError getChildInfo(StoragePath storagePath, FileInfo fileInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileOperations");
                    ParcelHelper.writeParcelable(data, storagePath, 0);
                    // Arguments are written in declaration order, path then info, and must be read
                    // back in that order.
                    ParcelHelper.writeParcelable(data, fileInfo, 0);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    return (StorageError) ParcelHelper.readParcelable(reply, StorageError.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getSize(StoragePath storagePath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileOperations");
                    ParcelHelper.writeParcelable(data, storagePath, 0);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    // The size comes back as a bare long with no presence flag, unlike the
                    // parcelable results.
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageError updateAttributes(StoragePath storagePath, FileInfo fileInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileOperations");
                    ParcelHelper.writeParcelable(data, storagePath, 0);
                    ParcelHelper.writeParcelable(data, fileInfo, 0);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    return (StorageError) ParcelHelper.readParcelable(reply, StorageError.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public FileInfo getParentEntry(StoragePath storagePath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileOperations");
                    ParcelHelper.writeParcelable(data, storagePath, 0);
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                    return (FileInfo) ParcelHelper.readParcelable(reply, FileInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ParcelFileDescriptor openDescriptor(StoragePath storagePath, FileInfo fileInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileOperations");
                    ParcelHelper.writeParcelable(data, storagePath, 0);
                    ParcelHelper.writeParcelable(data, fileInfo, 0);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                    // The descriptor is rebuilt through ParcelFileDescriptor.CREATOR, giving this
                    // process its own descriptor for the opened file; the result is null when the
                    // remote side sent none.
                    return (ParcelFileDescriptor) ParcelHelper.readParcelable(reply, ParcelFileDescriptor.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this proxy.
                return this.remote;
            }
        }
    }

    static class ParcelHelper {
        /**
         * The flags argument is passed on to writeToParcel unchanged.
         */
        static void writeParcelable(Parcel parcel, Parcelable parcelable, int i) {
            writeNullable(parcel, parcelable, i);
        }

        static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readNullable(parcel, creator);
        }

        private static <T> T readNullable(Parcel parcel, Parcelable.Creator<T> creator) {
            // Example: a null FileInfo was written as a single int 0, so this reads 0 and returns
            // null without touching the creator.
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        private static <T extends Parcelable> void writeNullable(Parcel parcel, T parcelable, int i) {
            if (parcelable != null) {
                parcel.writeInt(1);
                // The 1 must come before the object's fields because readNullable reads the int
                // first.
                parcelable.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
