/*
 * Binder client for a reader in another process. asInterface returns the local object when the
 * binder carries one, and otherwise a proxy. The proxy's readBytes sends the wanted length and a
 * second int, then copies the returned bytes into the caller's array. Its close sends code 2 with
 * no arguments. Both calls rethrow a remote exception before reading anything else.
 */
package com.galmefen.storage_sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface StorageReader extends IInterface {
    void close() throws RemoteException;

    int readBytes(byte[] buffer, int i) throws RemoteException;

    public static abstract class StorageReaderStub extends Binder implements StorageReader {
        public static StorageReader asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.galmefen.storage_sdk.IStorageSDKReader");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof StorageReader)) ? new StorageReaderProxy(iBinder) : (StorageReader) queryLocalInterface;
        }

        private static class StorageReaderProxy implements StorageReader {
            private IBinder remote;

            StorageReaderProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public int readBytes(byte[] buffer, int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKReader");
                    // Only the array length goes over, not its contents; the remote side answers
                    // with a count and a byte array.
                    data.writeInt(buffer.length);
                    data.writeInt(i);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // The count comes before the bytes, and this order must match the remote
                    // writer.
                    int readInt = reply.readInt();
                    // readByteArray throws if the returned array's length differs from
                    // buffer.length, so the remote side must send an array of exactly the
                    // requested size.
                    reply.readByteArray(buffer);
                    return readInt;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKReader");
                    this.remote.transact(2, data, reply, 0);
                    // Nothing is returned; this step only surfaces a remote exception.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
