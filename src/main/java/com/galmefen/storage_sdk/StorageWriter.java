/*
 * Binder interface for writing bytes to a remote writer and closing it, addressed by its own
 * descriptor string. asInterface turns an IBinder into a StorageWriter. WriterProxy turns each
 * call into one blocking transaction: it writes the token and arguments, waits for the reply, and
 * then reads the exception slot followed by any result.
 */
package com.galmefen.storage_sdk;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface StorageWriter extends IInterface
{
    abstract class WriterStub extends android.os.Binder implements StorageWriter {
        /**
         * A null binder gives null. A same-process object that implements StorageWriter and is
         * registered under the descriptor is used directly, and any other binder gets a new
         * WriterProxy.
         */
        public static StorageWriter asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface("com.galmefen.storage_sdk.IStorageSDKWriter");
                return iInterface != null && iInterface instanceof StorageWriter ?
                        (StorageWriter)iInterface : new WriterProxy(obj);
            }
        }

        private static class WriterProxy implements StorageWriter
        {
            private android.os.IBinder remote;

            WriterProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            /**
             * Sends only the token. readException throws if the reply carries an exception record,
             * and both parcels are recycled in finally even then.
             */
            @Override
            public void close() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKWriter");
                    remote.transact(TRANSACTION_close, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The whole buffer is sent along with offset, and the int read after the exception
             * slot is the remote writer's return value.
             */
            @Override
            public int writeBytes(byte[] buffer, int offset) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKWriter");
                    _data.writeByteArray(buffer);
                    _data.writeInt(offset);
                    remote.transact(TRANSACTION_writeBytes, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    void close() throws RemoteException;
    int writeBytes(byte[] buffer, int offset) throws RemoteException;

    /**
     * writeBytes is code 1 and close is code 2; the receiving side must switch on the same
     * numbers.
     */
    static final int TRANSACTION_writeBytes= IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_close= IBinder.FIRST_CALL_TRANSACTION + 1;
}
