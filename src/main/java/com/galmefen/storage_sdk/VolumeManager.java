/*
 * Declares a Binder interface for volume operations under one descriptor string and carries both
 * ends of it. A caller gets a VolumeManager from asInterface. In the same process that is the stub
 * itself; elsewhere it is a VolumeManagerProxy, which writes the token and arguments into a
 * Parcel, transacts with a numeric code, and reads an exception slot and then an optional result.
 * On the receiving side, onTransact checks the token, reads the same arguments in the same order,
 * calls the implementation and writes the reply. ParcelHelper frames optional Parcelables with a
 * presence int on both sides, so the two ends agree on layout.
 */
package com.galmefen.storage_sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface VolumeManager extends IInterface
{
    /**
     * Encodes an optional Parcelable as an int marker followed by its body; proxy and stub both go
     * through it, so the framing always matches.
     */
    static class ParcelHelper
    {
        /**
         * Takes a raw Creator, so callers cast the returned Object, as findVolume does with
         * (StorageError).
         */
        static Object read(Parcel in, Parcelable.Creator creator) {
            return readParcelable(in, creator);
        }
        static void write(Parcel out, Parcelable data, int flags) {
            writeParcelable(out, data, flags);
        }

        // A leading non-zero int marks that a value follows
        private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
            // Any non-zero marker counts as present; a zero marker returns null and reads nothing
            // further from the parcel.
            boolean b = in.readInt() != 0;
            if(b)
                return creator.createFromParcel(in);
            return null;
        }

        /**
         * A null value writes only the int 0, and a non-null one writes 1 followed by its own
         * fields, so a missing StorageError reply is a single int.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel out, T val, int flags) {
            if(val != null) {
                out.writeInt(1);
                val.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }
    }

    abstract class VolumeManagerStub extends Binder implements VolumeManager {
        /**
         * attachInterface registers this object under the descriptor, which is what lets
         * queryLocalInterface in asInterface return the stub directly within the same process.
         */
        public VolumeManagerStub() {
            this.attachInterface(this, "com.galmefen.storage_sdk.IStorageSDKVolumeManager");
        }

        /**
         * A null binder gives null. A local object implementing VolumeManager is returned as is,
         * with no marshalling. Any other binder is wrapped in a new VolumeManagerProxy on each
         * call.
         */
        public static VolumeManager asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
                return iin != null && iin instanceof VolumeManager ?
                        (VolumeManager)iin : new VolumeManagerProxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION (1 to 16777215) must
            // start with the token the proxy writes, and enforceInterface rejects a parcel that
            // does not. System codes such as INTERFACE_TRANSACTION fall outside the range and skip
            // the check.
            if(code >= 1 && code <= 16777215) {
                data.enforceInterface("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
            }

            switch(code) {
                // Answers descriptor queries with the same string used as the token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
                    return true;
                }
                // Void calls still write the no-exception header, which the proxy's readException
                // consumes before returning.
                case TRANSACTION_unmount: {
                    java.lang.String _arg0 = data.readString();
                    this.unmount(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                    java.lang.String _arg0 = data.readString();
                    this.release(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Arguments are read in the order the proxy writes them, label then mode; changing
                // the order on one side alone would misparse the parcel.
                case TRANSACTION_findVolume:{
                    java.lang.String _arg0 = data.readString();
                    int mode = data.readInt();
                    StorageError ref = this.findVolume(_arg0, mode);
                    reply.writeNoException();
                    // writeNoException comes before the marker and result, matching the proxy's
                    // readException followed by ParcelHelper.read. A null StorageError from the
                    // implementation goes out as marker 0 and reaches the caller as null.
                    ParcelHelper.write(reply, ref, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_queryVolume:{
                    java.lang.String _arg0 = data.readString();
                    int mode = data.readInt();
                    StorageError ref = this.queryVolume(_arg0, mode);
                    reply.writeNoException();
                    ParcelHelper.write(reply, ref, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getVolume:{
                    java.lang.String _arg0 = data.readString();
                    StorageError ref = this.getVolume(_arg0);
                    reply.writeNoException();
                    ParcelHelper.write(reply, ref, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // labelOld is the first string and labelNew the second, matching the order in
                // which the proxy writes labelFrom and labelTo.
                case TRANSACTION_renameVolume:{
                    java.lang.String labelOld = data.readString();
                    java.lang.String labelNew = data.readString();
                    StorageError ref = this.renameVolume(labelOld, labelNew);
                    reply.writeNoException();
                    ParcelHelper.write(reply, ref, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getVolumeDescriptor: {
                    java.lang.String _arg0 = data.readString();
                    StorageError zError = this.getVolumeDescriptor(_arg0);
                    reply.writeNoException();
                    ParcelHelper.write(reply, zError, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getPartitions: {
                    java.lang.String _arg0 = data.readString();
                    VolumeResult _result = this.getPartitions(_arg0);
                    reply.writeNoException();
                    ParcelHelper.write(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getAllVolumes: {
                    // The boolean arrives as an int; any non-zero value means true, matching the
                    // proxy's 1 or 0.
                    boolean b = data.readInt() != 0;
                    VolumeResult _result = this.getAllVolumes(b);
                    reply.writeNoException();
                    ParcelHelper.write(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_createVolume: {
                    java.lang.String _arg0 = data.readString();
                    // The options object may be null when the caller passed none, since the marker
                    // is read before any body.
                    ListOptions _arg1 = (ListOptions) ParcelHelper.read(data, ListOptions.CREATOR);
                    BytesResult _result = this.createVolume(_arg0, _arg1);
                    reply.writeNoException();
                    ParcelHelper.write(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }

            }
            // Any other code goes to Binder.onTransact, which handles the remaining system
            // transactions and otherwise returns false.
            return super.onTransact(code, data, reply, flags);
        }
        /**
         * Client side used when the implementation lives behind a remote binder. Each method
         * obtains two parcels and transacts with flags 0, so transact blocks until the reply
         * arrives. Both parcels are recycled in finally, even when transact or readException
         * throws.
         */
        private static class VolumeManagerProxy implements VolumeManager
        {
            private android.os.IBinder remote;

            VolumeManagerProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            /**
             * readException throws when the reply carries an exception record instead of the
             * no-exception header, so a remote failure surfaces here as an exception.
             */
            @Override
            public void unmount(java.lang.String label) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
                    _data.writeString(label);
                    this.remote.transact(TRANSACTION_unmount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same framing as unmount under its own code: only the label is sent, and nothing
             * beyond the exception header is read back.
             */
            @Override
            public void release(java.lang.String label) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
                    _data.writeString(label);
                    this.remote.transact(TRANSACTION_release, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Returns the wrapped binder rather than this proxy, so anything handed this binder
             * talks to the same remote object.
             */
            @Override public android.os.IBinder asBinder() {
                return remote;
            }

            /**
             * mode is sent as a plain int and handed unchanged to the implementation. The result
             * is null whenever the implementation returned null.
             */
            @Override
            public StorageError findVolume(String label, int mode) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                StorageError _result;
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
                    _data.writeString(label);
                    _data.writeInt(mode);
                    this.remote.transact(TRANSACTION_findVolume, _data, _reply, 0);
                    _reply.readException();
                    _result = (StorageError) ParcelHelper.read(_reply, StorageError.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Uses the same wire layout as findVolume and differs only in its transaction code, so
             * the two calls depend on having distinct constants.
             */
            @Override
            public StorageError queryVolume(String label, int mode) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                StorageError _result;
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
                    _data.writeString(label);
                    _data.writeInt(mode);
                    this.remote.transact(TRANSACTION_queryVolume, _data, _reply, 0);
                    _reply.readException();
                    _result = (StorageError) ParcelHelper.read(_reply, StorageError.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Sends only the label and reads back the same optional StorageError framing as the
             * other lookups.
             */
            @Override
            public StorageError getVolume(String label) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                StorageError _result;
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
                    _data.writeString(label);
                    this.remote.transact(TRANSACTION_getVolume, _data, _reply, 0);
                    _reply.readException();
                    _result = (StorageError) ParcelHelper.read(_reply, StorageError.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * labelFrom is written before labelTo, and the stub reads them in that order as old
             * and new.
             */
            @Override
            public StorageError renameVolume(String labelFrom, String labelTo) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                StorageError _result;
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
                    _data.writeString(labelFrom);
                    _data.writeString(labelTo);
                    this.remote.transact(TRANSACTION_renameVolume, _data, _reply, 0);
                    _reply.readException();
                    _result = (StorageError) ParcelHelper.read(_reply, StorageError.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * deviceName fills the single string slot that the stub reads as its only argument.
             */
            @Override
            public StorageError getVolumeDescriptor(String deviceName) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                StorageError _result;
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
                    _data.writeString(deviceName);
                    this.remote.transact(TRANSACTION_getVolumeDescriptor, _data, _reply, 0);
                    _reply.readException();
                    _result = (StorageError) ParcelHelper.read(_reply, StorageError.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * The VolumeResult is rebuilt by its own CREATOR after the marker, so its field order
             * must match VolumeResult.writeToParcel.
             */
            @Override
            public VolumeResult getPartitions(String deviceName) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                VolumeResult _result;
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
                    _data.writeString(deviceName);
                    this.remote.transact(TRANSACTION_getPartitions, _data, _reply, 0);
                    _reply.readException();
                    _result = (VolumeResult) ParcelHelper.read(_reply, VolumeResult.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public VolumeResult getAllVolumes(boolean combinedResult) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                VolumeResult _result;
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
                    // true is sent as 1 and false as 0.
                    _data.writeInt((combinedResult ? 1 : 0));
                    this.remote.transact(TRANSACTION_getAllVolumes, _data, _reply, 0);
                    _reply.readException();
                    _result = (VolumeResult) ParcelHelper.read(_reply, VolumeResult.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public BytesResult createVolume(String label, ListOptions options) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                BytesResult _result;
                try {
                    _data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKVolumeManager");
                    _data.writeString(label);
                    // Options are written with flags 0 because they are an argument, not a return
                    // value; null options are sent as marker 0 alone.
                    ParcelHelper.write(_data, options, 0);
                    this.remote.transact(TRANSACTION_createVolume, _data, _reply, 0);
                    _reply.readException();
                    _result = (BytesResult) ParcelHelper.read(_reply, BytesResult.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * These are the calls the stub dispatches and the proxy marshals; each declares
     * RemoteException for a failed binder call.
     */
    StorageError findVolume(String label, int mode) throws RemoteException;
    StorageError queryVolume(String label, int mode) throws RemoteException;
    void unmount(String label) throws RemoteException;
    void release(String label) throws RemoteException;
    StorageError renameVolume(String labelFrom, String labelTo) throws RemoteException;
    StorageError getVolume(String label) throws RemoteException;
    BytesResult createVolume(String label, ListOptions options) throws RemoteException;
    VolumeResult getPartitions(String diskName) throws RemoteException;
    VolumeResult getAllVolumes(boolean combinedResult) throws RemoteException;
    StorageError getVolumeDescriptor(String deviceName) throws RemoteException;

    /**
     * Codes run consecutively from FIRST_CALL_TRANSACTION, so unmount is 1 and createVolume is 10.
     * Both ends switch on these numbers, so reordering them changes which method a call reaches
     * unless both sides change together.
     */
    static final int TRANSACTION_unmount = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_findVolume = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_queryVolume = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_getVolume = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_renameVolume = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_getVolumeDescriptor = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_getPartitions = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_getAllVolumes = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_createVolume = IBinder.FIRST_CALL_TRANSACTION + 9;
}
