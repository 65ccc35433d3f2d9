/*
 * Defines the binder contract for device management in the standard AIDL shape: the interface, a
 * Stub that unpacks incoming transactions and calls the implementation, and a Proxy that packs
 * calls for a remote binder. Codes 1 to 10 identify the methods in declaration order and must
 * agree on both sides. Every nullable parcelable travels through readNullable and writeNullable as
 * an int marker: 1 followed by the object, or 0 alone. Proxy calls pass flags 0, so each one
 * blocks in transact until the reply comes back.
 */
package com.galmefen.storage_sdk;

import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Device-management binder returned by IStorageSDKService code 2 (the service names it FileSystem):
 * device batches to listeners, USB attach and detach, image-file attach, device lists and blobs.
 * Implemented by UsbDeviceProvider.UsbServiceStub.
 */
public interface ProgressCallback extends IInterface {

    /**
     * Interface token that every proxy call writes first and that onTransact checks; both sides
     * must use the same string.
     */
    String DESCRIPTOR = "com.galmefen.storage_sdk.IStorageSDKDeviceManager";

    void addListener(BatchListener listener) throws RemoteException;

    void removeListener(BatchListener listener) throws RemoteException;

    void onPermissionResult(UsbDevice device, PendingIntentCreator creator) throws RemoteException;

    void onPermissionRevoked(UsbDevice device, PendingIntentCreator creator) throws RemoteException;

    void onDeviceDetached(UsbDevice device) throws RemoteException;

    void onDescriptorReceived(String path, ParcelFileDescriptor descriptor) throws RemoteException;

    void releaseVolume(String path) throws RemoteException;

    VolumeList getBlockDevice(int deviceType) throws RemoteException;

    VolumeList getDirectory(String path) throws RemoteException;

    BytesResult openStream(String path, ListOptions options) throws RemoteException;

    abstract class Stub extends Binder implements ProgressCallback {

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when the
            // binder is used in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into the interface: null gives null, a binder from this process gives
         * the Stub itself with no parceling, and any other binder is wrapped in a Proxy.
         */
        public static ProgressCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ProgressCallback) {
                return (ProgressCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes in the user range, from the first to the last call transaction, must start
            // with the interface token; enforceInterface throws a SecurityException if it does not
            // match.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case 1:
                    // Listeners arrive as binders and are turned back into BatchListener objects,
                    // so the implementation can call onBatch on them.
                    addListener(BatchListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    removeListener(BatchListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    // Arguments are read in the order the Proxy wrote them: the device's presence
                    // marker and body first, then the creator's binder.
                    onPermissionResult(readNullable(data, UsbDevice.CREATOR),
                            PendingIntentCreator.PendingIntentCreatorStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 4:
                    onPermissionRevoked(readNullable(data, UsbDevice.CREATOR),
                            PendingIntentCreator.PendingIntentCreatorStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 5:
                    onDeviceDetached(readNullable(data, UsbDevice.CREATOR));
                    reply.writeNoException();
                    return true;
                case 6: {
                    // The path is read into a local first so the string is consumed before the
                    // descriptor's marker, matching the write order.
                    String path = data.readString();
                    onDescriptorReceived(path, readNullable(data, ParcelFileDescriptor.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case 7:
                    releaseVolume(data.readString());
                    reply.writeNoException();
                    return true;
                case 8: {
                    // For results, the reply holds the no-exception header first and then the
                    // nullable value; the Proxy reads them in that order.
                    VolumeList result = getBlockDevice(data.readInt());
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE tells the value it is being written as a
                    // result, so it may release resources it owns once written.
                    writeNullable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case 9: {
                    VolumeList result = getDirectory(data.readString());
                    reply.writeNoException();
                    writeNullable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case 10: {
                    String path = data.readString();
                    BytesResult result = openStream(path, readNullable(data, ListOptions.CREATOR));
                    reply.writeNoException();
                    writeNullable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // Answers the framework's interface query with the descriptor; no token check is
                // made for this code.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder, which handles the other system transactions and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static <T> T readNullable(Parcel p, Parcelable.Creator<T> creator) {
            // Reads the marker int: 0 means null and nothing more is read, and any other value
            // means the object follows.
            return (p.readInt() != 0) ? creator.createFromParcel(p) : null;
        }

        static void writeNullable(Parcel p, Parcelable value, int flags) {
            // Writes 1 and then the object, or 0 alone; the reader must use readNullable with the
            // matching creator.
            if (value != null) {
                p.writeInt(1);
                value.writeToParcel(p, flags);
            } else {
                p.writeInt(0);
            }
        }

        private static class Proxy implements ProgressCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends one transaction and rethrows any exception the remote side reported. The data
             * parcel is always recycled here; the reply is recycled on failure, and on success the
             * caller owns it and must recycle it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Every request parcel starts with the interface token, which onTransact enforces.
             */
            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void callVoid(int code, Parcel data) throws RemoteException {
                // Void methods have no result to read, so the reply is recycled at once.
                call(code, data).recycle();
            }

            @Override
            public void addListener(BatchListener listener) throws RemoteException {
                Parcel data = start();
                // writeStrongInterface writes the listener's binder, or a null binder when the
                // listener is null.
                data.writeStrongInterface(listener);
                callVoid(1, data);
            }

            @Override
            public void removeListener(BatchListener listener) throws RemoteException {
                Parcel data = start();
                data.writeStrongInterface(listener);
                callVoid(2, data);
            }

            @Override
            public void onPermissionResult(UsbDevice device, PendingIntentCreator creator) throws RemoteException {
                Parcel data = start();
                // Parcelable flags are 0 for arguments, unlike the return-value flag the Stub uses
                // for results.
                writeNullable(data, device, 0);
                data.writeStrongInterface(creator);
                callVoid(3, data);
            }

            @Override
            public void onPermissionRevoked(UsbDevice device, PendingIntentCreator creator) throws RemoteException {
                Parcel data = start();
                writeNullable(data, device, 0);
                data.writeStrongInterface(creator);
                callVoid(4, data);
            }

            @Override
            public void onDeviceDetached(UsbDevice device) throws RemoteException {
                Parcel data = start();
                writeNullable(data, device, 0);
                callVoid(5, data);
            }

            @Override
            public void onDescriptorReceived(String path, ParcelFileDescriptor descriptor) throws RemoteException {
                Parcel data = start();
                data.writeString(path);
                writeNullable(data, descriptor, 0);
                callVoid(6, data);
            }

            @Override
            public void releaseVolume(String path) throws RemoteException {
                Parcel data = start();
                data.writeString(path);
                callVoid(7, data);
            }

            @Override
            public VolumeList getBlockDevice(int deviceType) throws RemoteException {
                Parcel data = start();
                data.writeInt(deviceType);
                Parcel reply = call(8, data);
                try {
                    // The finally block recycles the reply even when unparceling the result
                    // throws.
                    return readNullable(reply, VolumeList.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public VolumeList getDirectory(String path) throws RemoteException {
                Parcel data = start();
                data.writeString(path);
                Parcel reply = call(9, data);
                try {
                    return readNullable(reply, VolumeList.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public BytesResult openStream(String path, ListOptions options) throws RemoteException {
                Parcel data = start();
                data.writeString(path);
                // A null options object is sent as the 0 marker and reaches the Stub's
                // implementation as null.
                writeNullable(data, options, 0);
                Parcel reply = call(10, data);
                try {
                    return readNullable(reply, BytesResult.CREATOR);
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
