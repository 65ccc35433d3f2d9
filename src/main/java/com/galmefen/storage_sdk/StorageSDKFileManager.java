/*
 * Defines a Binder remote interface of 25 file and storage operations, plus the two halves that
 * carry calls between processes. A client turns an IBinder into this interface with
 * Stub.asInterface. It gets the Stub itself when the Stub lives in the same process, or a Proxy
 * otherwise. Each Proxy method writes the interface token and its arguments into a Parcel, sends
 * them under a numbered transaction and decodes the reply. Stub.onTransact on the serving side
 * reads the same fields in the same order, calls the abstract implementation and writes the result
 * back. ParcelHelper supplies the null marker placed around every Parcelable on both sides, so the
 * descriptor string, the transaction numbers and the field order must stay identical in Proxy and
 * Stub.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because, reached through a Proxy, it becomes a blocking
 * Binder call that can fail when the serving process dies or the transaction cannot be delivered.
 */
public interface StorageSDKFileManager extends android.os.IInterface {

    /**
     * Base class for the serving side: an implementation subclasses Stub, supplies all 25 methods
     * and hands the Stub out as an IBinder, after which remote calls arrive through onTransact on
     * a Binder thread.
     */
    public static abstract class Stub extends android.os.Binder implements com.galmefen.storage_sdk.StorageSDKFileManager {
        /**
         * Client-side implementation that turns each method into a transaction on mRemote. It
         * holds no other state, and each call obtains its own pair of pooled parcels, so calls do
         * not share buffers.
         */
        private static class Proxy implements com.galmefen.storage_sdk.StorageSDKFileManager {
            /**
             * The remote binder that every call transacts on; asBinder returns it, so writing this
             * proxy into another parcel still refers to the serving object rather than to the
             * proxy.
             */
            private android.os.IBinder mRemote;

            /**
             * Only asInterface creates proxies, and only for a non-null binder whose
             * local-interface lookup found nothing.
             */
            Proxy(android.os.IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public StorageError checkAccess(String path, int mode) throws RemoteException {
                // Pattern shared by every proxy method: obtain request and reply parcels, write
                // the token and arguments, transact synchronously, rethrow any remote exception,
                // decode the result, and recycle both parcels in finally even when transact or
                // decoding throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token lets enforceInterface on the serving side reject a parcel meant
                    // for another interface; it must equal the descriptor string that the Stub
                    // constructor passes to attachInterface.
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    data.writeInt(mode);
                    // Code 1 is handled after the switch in onTransact; flag 0 makes this a
                    // two-way call, so this thread blocks until the server has written its reply.
                    this.mRemote.transact(1, data, reply, 0);
                    // On a failed call this rethrows the exception the server recorded; on success
                    // it consumes the header written by writeNoException, leaving the result as
                    // the next field.
                    reply.readException();
                    // The reply starts with the ParcelHelper marker: 0 decodes to null, and 1
                    // means a StorageError follows for its CREATOR to read.
                    return (StorageError)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.StorageError.CREATOR);
                } finally {
                    // Both parcels go back to the Parcel pool here, so neither may be used after
                    // this block; the result has already been read out of reply by then.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public VolumeResult getFileInfo(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    // Code 10 matches case 10 in onTransact; the codes do not follow declaration
                    // order, so each one must be checked against its case rather than inferred
                    // from its position.
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                    return (VolumeResult)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.VolumeResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public SearchResultsParcel searchFiles(String[] paths, String query, boolean recursive, boolean ignoreCase, ProgressStatus progressStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeStringArray(paths);
                    data.writeString(query);
                    // Booleans travel as the ints 1 or 0; the stub decodes them with != 0, so any
                    // nonzero int would read as true.
                    data.writeInt(recursive ? 1 : 0);
                    data.writeInt(ignoreCase ? 1 : 0);
                    // Sends the callback's binder rather than a copy, so the server can call
                    // progressStatus back in this process while the work runs; a null callback is
                    // written as a null binder.
                    data.writeStrongInterface(progressStatus);
                    this.mRemote.transact(12, data, reply, 0);
                    reply.readException();
                    return (SearchResultsParcel)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.SearchResultsParcel.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageError createFile(String path, FileInfo fileInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    // Parcelable arguments in requests use flags 0, the ordinary flag; results
                    // written in onTransact use 1, the return-value flag.
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, fileInfo, 0);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    return (StorageError)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.StorageError.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public SearchResultsParcel scanFiles(String[] paths, String query, boolean recursive, boolean ignoreCase, ProgressStatus progressStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeStringArray(paths);
                    data.writeString(query);
                    data.writeInt(recursive ? 1 : 0);
                    data.writeInt(ignoreCase ? 1 : 0);
                    data.writeStrongInterface(progressStatus);
                    this.mRemote.transact(17, data, reply, 0);
                    reply.readException();
                    return (SearchResultsParcel)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.SearchResultsParcel.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DataResult readFile(String path, long offset, byte[] buffer, int bufferOffset, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    data.writeLong(offset);
                    // Only the buffer size is sent; the contents come back in the reply.
                    data.writeInt(buffer.length);
                    // bufferOffset and length travel separately from the size, so the server sees
                    // where in the array the caller wants data placed.
                    data.writeInt(bufferOffset);
                    data.writeInt(length);
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    // DataResult must be read before the bytes because case 7 writes the result
                    // first and the array second.
                    DataResult dataResult = (DataResult)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.DataResult.CREATOR);
                    // Copies the returned array into the caller's buffer in place; the lengths
                    // match because the server allocated exactly buffer.length bytes. Example: an
                    // 8192-byte buffer with bufferOffset 0 and length 4096 still receives all 8192
                    // bytes, so positions 4096 to 8191 are replaced by whatever the server's array
                    // held there, zeros if untouched.
                    reply.readByteArray(buffer);
                    return dataResult;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public FolderInfo getFolder(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    return (FolderInfo)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.FolderInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageError writeFile(ParcelFileDescriptor descriptor, FileInfo fileInfo, String path, boolean overwrite, ProgressStatus progressStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    // The descriptor goes with flags 0, so this process keeps its own open
                    // descriptor, and the Binder driver gives the serving process a separate
                    // descriptor for the same file.
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, descriptor, 0);
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, fileInfo, 0);
                    data.writeString(path);
                    data.writeInt(overwrite ? 1 : 0);
                    // The callback is written last, after overwrite, which is the order case 13
                    // reads them in.
                    data.writeStrongInterface(progressStatus);
                    this.mRemote.transact(13, data, reply, 0);
                    reply.readException();
                    return (StorageError)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.StorageError.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageError exportFile(ParcelFileDescriptor descriptor, FileInfo fileInfo, StoragePath target, BatchProgress progress, BatchProgressStatus status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, descriptor, 0);
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, fileInfo, 0);
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, target, 0);
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, progress, 0);
                    // Unlike progress, which is copied into the parcel, status goes as a binder,
                    // so updates made through it reach the caller's object.
                    data.writeStrongInterface(status);
                    this.mRemote.transact(22, data, reply, 0);
                    reply.readException();
                    return (StorageError)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.StorageError.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageError saveFile(String path, ParcelFileDescriptor descriptor, ProgressStatus progressStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, descriptor, 0);
                    data.writeStrongInterface(progressStatus);
                    this.mRemote.transact(14, data, reply, 0);
                    reply.readException();
                    return (StorageError)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.StorageError.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DataResult appendData(String path, long offset, byte[] buffer, int bufferOffset, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    data.writeLong(offset);
                    // The entire array is marshalled whatever bufferOffset and length say: a
                    // 65536-byte buffer with length 100 still copies 65536 bytes into the
                    // transaction, all of it counting against the Binder transaction buffer limit.
                    // A null array is sent as length -1.
                    data.writeByteArray(buffer);
                    data.writeInt(bufferOffset);
                    data.writeInt(length);
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    return (DataResult)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.DataResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isMounted(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    this.mRemote.transact(24, data, reply, 0);
                    reply.readException();
                    // The server flattens the boolean to 1 or 0 after the no-exception header; any
                    // nonzero int is taken as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public FolderInfo listDirectory(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    return (FolderInfo)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.FolderInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageError closeFile(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    // Code 6; only the path is sent, so the server identifies what to close by
                    // path alone.
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    return (StorageError)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.StorageError.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageError createFolder(String path, FileInfo fileInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    // Same wire layout as createFile, a path followed by a nullable FileInfo,
                    // distinguished only by code 5 instead of 3.
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, fileInfo, 0);
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    return (StorageError)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.StorageError.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public SearchResultsParcel getFilesInfo(String[] paths, ProgressStatus progressStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    // writeStringArray writes the count and then each string; a null array goes as
                    // count -1 and createStringArray on the server rebuilds it as null.
                    data.writeStringArray(paths);
                    data.writeStrongInterface(progressStatus);
                    this.mRemote.transact(11, data, reply, 0);
                    reply.readException();
                    return (SearchResultsParcel)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.SearchResultsParcel.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public SearchResultsParcel getPathsInfo(String[] paths) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeStringArray(paths);
                    this.mRemote.transact(25, data, reply, 0);
                    reply.readException();
                    return (SearchResultsParcel)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.SearchResultsParcel.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public BytesResult listFiles(String path, ListOptions options) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, options, 0);
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    return (BytesResult)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.BytesResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageError importFile(StorageReader reader, FileInfo fileInfo, String path, boolean overwrite, ProgressStatus progressStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    // The reader goes as a live binder and is written first, matching case 15,
                    // which reads it before fileInfo; the server calls back into this process
                    // through it.
                    data.writeStrongInterface(reader);
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, fileInfo, 0);
                    data.writeString(path);
                    data.writeInt(overwrite ? 1 : 0);
                    data.writeStrongInterface(progressStatus);
                    this.mRemote.transact(15, data, reply, 0);
                    reply.readException();
                    return (StorageError)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.StorageError.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageError renameFile(String path, StorageWriter writer, ProgressStatus progressStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    // Two binders in a row: writer, then progressStatus; swapping them here or in
                    // case 16 would hand each object to the wrong parameter without any error.
                    data.writeStrongInterface(writer);
                    data.writeStrongInterface(progressStatus);
                    this.mRemote.transact(16, data, reply, 0);
                    reply.readException();
                    return (StorageError)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.StorageError.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public MoveResult moveFile(StoragePath[] sources, StoragePath target) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    // writeTypedArray writes the count and then, for each element, a 1 or 0 marker
                    // followed by the element, so null entries survive the trip; case 18 rebuilds
                    // the array with createTypedArray.
                    data.writeTypedArray(sources, 0);
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, target, 0);
                    this.mRemote.transact(18, data, reply, 0);
                    reply.readException();
                    return (MoveResult)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.MoveResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageSnapshot startTask(StoragePath[] paths, int type, BatchProgress progress, BatchProgressStatus status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeTypedArray(paths, 0);
                    // type sits between the path array and progress, the same position at which
                    // case 19 reads it.
                    data.writeInt(type);
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, progress, 0);
                    data.writeStrongInterface(status);
                    this.mRemote.transact(19, data, reply, 0);
                    reply.readException();
                    return (StorageSnapshot)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.StorageSnapshot.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public VolumeSet deleteFiles(StoragePath[] paths, boolean recursive, BatchProgress progress, BatchProgressStatus status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeTypedArray(paths, 0);
                    data.writeInt(recursive ? 1 : 0);
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, progress, 0);
                    data.writeStrongInterface(status);
                    this.mRemote.transact(20, data, reply, 0);
                    reply.readException();
                    return (VolumeSet)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.VolumeSet.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public VolumeSet transferFiles(StoragePath[] sources, StoragePath[] selected, StoragePath[] excluded, boolean move, StoragePath target, boolean overwrite, FileOperations operations, BatchProgress progress, BatchProgressStatus status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeTypedArray(sources, 0);
                    data.writeTypedArray(selected, 0);
                    data.writeTypedArray(excluded, 0);
                    data.writeInt(move ? 1 : 0);
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, target, 0);
                    data.writeInt(overwrite ? 1 : 0);
                    // operations is a live binder like status, so the server calls back into the
                    // caller's FileOperations object during the transfer.
                    data.writeStrongInterface(operations);
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(data, progress, 0);
                    data.writeStrongInterface(status);
                    this.mRemote.transact(21, data, reply, 0);
                    reply.readException();
                    return (VolumeSet)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(reply, com.galmefen.storage_sdk.VolumeSet.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasAccess(String path, String mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    data.writeString(path);
                    data.writeString(mode);
                    this.mRemote.transact(23, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registers this object under the descriptor so that queryLocalInterface on it returns the
         * Stub itself, which is what lets asInterface skip the Proxy within one process.
         */
        public Stub() {
            attachInterface(this, "com.galmefen.storage_sdk.IStorageSDKFileManager");
        }

        /**
         * Example: a binder from the same process as its Stub returns that Stub, and calls then
         * run directly with no parcels. A binder from another process has no local interface, so
         * each asInterface call wraps it in a new Proxy. A null binder gives null.
         */
        public static com.galmefen.storage_sdk.StorageSDKFileManager asInterface(android.os.IBinder binder) {
            if (binder == null)
                return null;
            android.os.IInterface iInterface = binder.queryLocalInterface("com.galmefen.storage_sdk.IStorageSDKFileManager");
            // The instanceof test keeps an object registered under this descriptor that does not
            // implement this interface from being returned; such a binder falls through to a
            // Proxy.
            if (iInterface != null && iInterface instanceof com.galmefen.storage_sdk.StorageSDKFileManager)
                return (com.galmefen.storage_sdk.StorageSDKFileManager)iInterface;
            return new Proxy(binder);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own Binder, so writing it into a parcel exposes this object to other
            // processes.
            return this;
        }

        /**
         * Runs on the serving side for every incoming transaction. Codes 2 to 25 are decoded
         * inside the switch, code 1 falls through to the tail, and the descriptor query returns
         * the descriptor string. Each case reads arguments in the Proxy's write order, calls the
         * implementation, writes the no-exception header and then the result with the return-value
         * flag.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes carry the interface token.
            if (code >= 1 && code <= 16777215)
                data.enforceInterface("com.galmefen.storage_sdk.IStorageSDKFileManager");
            // The default label comes first but is taken only for codes that match no case; in
            // Java the order of labels does not affect matching.
            switch (code) {
                default:
                    // Binder.onTransact handles the system codes it knows and returns false for
                    // anything else, which tells the caller the code was not recognised.
                    return super.onTransact(code, data, reply, flags);
                case 1598968902:
                    // Interface descriptor query.
                    reply.writeString("com.galmefen.storage_sdk.IStorageSDKFileManager");
                    return true;
                // writeNoException runs only after the implementation returns, so if the
                // implementation throws, nothing has been written to reply yet and the exception
                // leaves onTransact.
                case 25: {
                    String[] paths = data.createStringArray();
                    SearchResultsParcel searchResults = getPathsInfo(paths);
                    reply.writeNoException();
                    // Flag 1 marks the result as a return value, which lets Parcelables such as
                    // ParcelFileDescriptor release their resources once written.
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, searchResults, 1);
                    return true;
                }
                case 24: {
                    // The boolean is flattened to 1 or 0 before the header is written, matching
                    // the Proxy's readInt() != 0.
                    int result = isMounted(data.readString()) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 23: {
                    // Java evaluates the two readString calls left to right, so the first is the
                    // path and the second the mode, as the Proxy wrote them.
                    int result = hasAccess(data.readString(), data.readString()) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 22: {
                    // Each nullable Parcelable is preceded by the helper's marker; reading one out
                    // of order would take a marker as field data and misalign everything after it.
                    ParcelFileDescriptor descriptor = (ParcelFileDescriptor)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, ParcelFileDescriptor.CREATOR);
                    FileInfo fileInfo = (FileInfo)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.FileInfo.CREATOR);
                    StoragePath storagePath = (StoragePath)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.StoragePath.CREATOR);
                    BatchProgress batchProgress = (BatchProgress)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.BatchProgress.CREATOR);
                    // readStrongBinder yields the client's callback binder, which is wrapped as a
                    // BatchProgressStatus, so calls on it go back to the client process.
                    BatchProgressStatus batchProgressStatus = BatchProgressStatus.BatchProgressStatusStub.asInterface(data.readStrongBinder());
                    StorageError storageError = exportFile(descriptor, fileInfo, storagePath, batchProgress, batchProgressStatus);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, storageError, 1);
                    return true;
                }
                case 21: {
                    StoragePath[] sources = data.createTypedArray(com.galmefen.storage_sdk.StoragePath.CREATOR);
                    StoragePath[] selected = data.createTypedArray(com.galmefen.storage_sdk.StoragePath.CREATOR);
                    StoragePath[] excluded = data.createTypedArray(com.galmefen.storage_sdk.StoragePath.CREATOR);
                    // move and overwrite are separated by target on the wire, mirroring the Proxy;
                    // swapping these reads would shift every later field.
                    boolean move = data.readInt() != 0;
                    StoragePath target = (StoragePath)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.StoragePath.CREATOR);
                    boolean overwrite = data.readInt() != 0;
                    // The FileOperations binder comes after overwrite and before BatchProgress, so
                    // it must be read at exactly this point.
                    FileOperations fileOperations = FileOperations.FileOperationsStub.asInterface(data.readStrongBinder());
                    BatchProgress batchProgress = (BatchProgress)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.BatchProgress.CREATOR);
                    BatchProgressStatus batchProgressStatus = BatchProgressStatus.BatchProgressStatusStub.asInterface(data.readStrongBinder());
                    VolumeSet operationResultParcel = transferFiles(sources, selected, excluded, move, target, overwrite, fileOperations, batchProgress, batchProgressStatus);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, operationResultParcel, 1);
                    return true;
                }
                case 20: {
                    StoragePath[] paths = data.createTypedArray(com.galmefen.storage_sdk.StoragePath.CREATOR);
                    // recursive is decoded from an int, so any nonzero value from the caller
                    // enables it.
                    boolean recursive = data.readInt() != 0;
                    BatchProgress batchProgress = (BatchProgress)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.BatchProgress.CREATOR);
                    BatchProgressStatus batchProgressStatus = BatchProgressStatus.BatchProgressStatusStub.asInterface(data.readStrongBinder());
                    VolumeSet volumeSet = deleteFiles(paths, recursive, batchProgress, batchProgressStatus);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, volumeSet, 1);
                    return true;
                }
                case 19: {
                    StoragePath[] paths = data.createTypedArray(com.galmefen.storage_sdk.StoragePath.CREATOR);
                    // Read raw and passed to startTask unchanged; this layer places no range on
                    // it.
                    int type = data.readInt();
                    BatchProgress batchProgress = (BatchProgress)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.BatchProgress.CREATOR);
                    BatchProgressStatus batchProgressStatus = BatchProgressStatus.BatchProgressStatusStub.asInterface(data.readStrongBinder());
                    StorageSnapshot storageSnapshot = startTask(paths, type, batchProgress, batchProgressStatus);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, storageSnapshot, 1);
                    return true;
                }
                case 18: {
                    StoragePath[] sources = data.createTypedArray(com.galmefen.storage_sdk.StoragePath.CREATOR);
                    // target is a single nullable Parcelable read after the array, so a null
                    // target arrives here as null.
                    StoragePath target = (StoragePath)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.StoragePath.CREATOR);
                    MoveResult moveResult = moveFile(sources, target);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, moveResult, 1);
                    return true;
                }
                case 17: {
                    String[] paths = data.createStringArray();
                    String query = data.readString();
                    boolean recursive = data.readInt() != 0;
                    boolean ignoreCase = data.readInt() != 0;
                    // Decoding is identical to case 12; only the method called differs, scanFiles
                    // here and searchFiles there.
                    ProgressStatus progressStatus = ProgressStatus.ProgressStatusStub.asInterface(data.readStrongBinder());
                    SearchResultsParcel searchResults = scanFiles(paths, query, recursive, ignoreCase, progressStatus);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, searchResults, 1);
                    return true;
                }
                case 16: {
                    String path = data.readString();
                    // Writer and progress binders arrive in that order and are wrapped rather than
                    // copied, so the implementation talks to the client's objects.
                    StorageWriter storageWriter = StorageWriter.WriterStub.asInterface(data.readStrongBinder());
                    ProgressStatus progressStatus = ProgressStatus.ProgressStatusStub.asInterface(data.readStrongBinder());
                    StorageError storageError = renameFile(path, storageWriter, progressStatus);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, storageError, 1);
                    return true;
                }
                case 15: {
                    // The reader binder is read first, before fileInfo, matching importFile in the
                    // Proxy.
                    StorageReader storageReader = StorageReader.StorageReaderStub.asInterface(data.readStrongBinder());
                    FileInfo fileInfo = (FileInfo)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.FileInfo.CREATOR);
                    String path = data.readString();
                    boolean overwrite = data.readInt() != 0;
                    ProgressStatus progressStatus = ProgressStatus.ProgressStatusStub.asInterface(data.readStrongBinder());
                    StorageError storageError = importFile(storageReader, fileInfo, path, overwrite, progressStatus);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, storageError, 1);
                    return true;
                }
                case 14: {
                    String path = data.readString();
                    // The server receives its own descriptor for the file the client sent;
                    // onTransact does not close it after saveFile returns.
                    ParcelFileDescriptor descriptor = (ParcelFileDescriptor)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, ParcelFileDescriptor.CREATOR);
                    ProgressStatus progressStatus = ProgressStatus.ProgressStatusStub.asInterface(data.readStrongBinder());
                    StorageError storageError = saveFile(path, descriptor, progressStatus);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, storageError, 1);
                    return true;
                }
                case 13: {
                    // The descriptor comes first for writeFile, unlike case 14, where the path
                    // leads.
                    ParcelFileDescriptor descriptor = (ParcelFileDescriptor)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, ParcelFileDescriptor.CREATOR);
                    FileInfo fileInfo = (FileInfo)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.FileInfo.CREATOR);
                    String path = data.readString();
                    boolean overwrite = data.readInt() != 0;
                    ProgressStatus progressStatus = ProgressStatus.ProgressStatusStub.asInterface(data.readStrongBinder());
                    StorageError storageError = writeFile(descriptor, fileInfo, path, overwrite, progressStatus);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, storageError, 1);
                    return true;
                }
                case 12: {
                    String[] paths = data.createStringArray();
                    String query = data.readString();
                    boolean recursive = data.readInt() != 0;
                    boolean ignoreCase = data.readInt() != 0;
                    ProgressStatus progressStatus = ProgressStatus.ProgressStatusStub.asInterface(data.readStrongBinder());
                    SearchResultsParcel searchResults = searchFiles(paths, query, recursive, ignoreCase, progressStatus);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, searchResults, 1);
                    return true;
                }
                case 11: {
                    String[] paths = data.createStringArray();
                    ProgressStatus progressStatus = ProgressStatus.ProgressStatusStub.asInterface(data.readStrongBinder());
                    // getFilesInfo receives the callback; case 25 reads only the array.
                    SearchResultsParcel searchResults = getFilesInfo(paths, progressStatus);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, searchResults, 1);
                    return true;
                }
                case 10: {
                    String path = data.readString();
                    VolumeResult volumeResult = getFileInfo(path);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, volumeResult, 1);
                    return true;
                }
                case 9: {
                    String path = data.readString();
                    // options may be null when the Proxy was given null, because the helper's 0
                    // marker skips the creator.
                    ListOptions listOptions = (ListOptions)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.ListOptions.CREATOR);
                    BytesResult bytesResult = listFiles(path, listOptions);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, bytesResult, 1);
                    return true;
                }
                case 8: {
                    String path = data.readString();
                    long offset = data.readLong();
                    // createByteArray allocates a new array of the sent length, or returns null
                    // when the Proxy sent a null buffer.
                    byte[] buffer = data.createByteArray();
                    int bufferOffset = data.readInt();
                    int length = data.readInt();
                    DataResult dataResult = appendData(path, offset, buffer, bufferOffset, length);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, dataResult, 1);
                    return true;
                }
                case 7: {
                    String path = data.readString();
                    long offset = data.readLong();
                    // size equals buffer.length on the calling side; this is the only trace of the
                    // caller's buffer in the request.
                    int size = data.readInt();
                    byte[] buffer;
                    // A negative size yields a null buffer, which the reply then sends back as a
                    // null array.
                    if (size < 0) {
                        buffer = null;
                    } else {
                        // A fresh zero-filled array of the caller's length; readFile can only fill
                        // it in place, since it cannot replace this local variable.
                        buffer = new byte[size];
                    }
                    int bufferOffset = data.readInt();
                    int length = data.readInt();
                    DataResult dataResult = readFile(path, offset, buffer, bufferOffset, length);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, dataResult, 1);
                    // Written after the DataResult, the order in which Proxy.readFile reads them;
                    // readByteArray there needs the same length it allocated.
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 6: {
                    String path = data.readString();
                    StorageError storageError = closeFile(path);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, storageError, 1);
                    return true;
                }
                case 5: {
                    String path = data.readString();
                    FileInfo fileInfo = (FileInfo)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.FileInfo.CREATOR);
                    StorageError storageError = createFolder(path, fileInfo);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, storageError, 1);
                    return true;
                }
                case 4: {
                    String path = data.readString();
                    FolderInfo folderInfo = getFolder(path);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, folderInfo, 1);
                    return true;
                }
                case 3: {
                    String path = data.readString();
                    FileInfo fileInfo = (FileInfo)com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.readParcelable(data, com.galmefen.storage_sdk.FileInfo.CREATOR);
                    StorageError storageError = createFile(path, fileInfo);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, storageError, 1);
                    return true;
                }
                case 2: {
                    String path = data.readString();
                    FolderInfo folderInfo = listDirectory(path);
                    reply.writeNoException();
                    com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, folderInfo, 1);
                    return true;
                }
                case 1:
                    break;
            }
            // Code 1 breaks out of the switch and lands here, so checkAccess is handled after the
            // switch rather than inside a case. Any case that breaks instead of returning would
            // also fall into this path and misread its data as checkAccess arguments.
            String str = data.readString();
            // mode is a raw int passed unchanged to checkAccess.
            int i = data.readInt();
            StorageError storageError = checkAccess(str, i);
            reply.writeNoException();
            com.galmefen.storage_sdk.StorageSDKFileManager.ParcelHelper.writeParcelable(reply, storageError, 1);
            return true;
        }
    }

    /**
     * Code 23; the reply carries the boolean as an int.
     */
    boolean hasAccess(String path, String mode) throws RemoteException;

    /**
     * Code 15; reached through a Proxy, reader and progressStatus are live callbacks into the
     * caller's process.
     */
    StorageError importFile(StorageReader reader, FileInfo fileInfo, String path, boolean overwrite, ProgressStatus progressStatus) throws RemoteException;

    /**
     * Code 1, the only method dispatched after the switch in onTransact rather than inside a case.
     */
    StorageError checkAccess(String path, int mode) throws RemoteException;

    /**
     * Encodes nullable Parcelables as an int marker followed, when the value is non-null, by the
     * object's own fields; Proxy and Stub both use it, so the two ends agree on the format.
     */
    class ParcelHelper {
        /**
         * Example: a marker of 0 decodes to null without touching the creator; a marker of 1 hands
         * the following fields to creator.createFromParcel, which must consume exactly what
         * writeToParcel wrote.
         */
        private static <T> T readNullableParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0)
                return creator.createFromParcel(parcel);
            return null;
        }

        /**
         * Takes a raw Creator and returns Object, so each caller casts the result; the creator
         * passed must match the cast type or the cast fails with ClassCastException.
         */
        static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readNullableParcelable(parcel, creator);
        }

        /**
         * flags are forwarded to writeToParcel only when there is an object; a null writes just
         * the 0 marker.
         */
        private static <T extends Parcelable> void writeNullableParcelable(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }

        static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            writeNullableParcelable(parcel, parcelable, flags);
        }
    }

    /**
     * Code 10; any method returning a Parcelable can give null to a Proxy caller, because a null
     * result is written as the 0 marker.
     */
    VolumeResult getFileInfo(String path) throws RemoteException;

    /**
     * Code 11; progressStatus is sent as a binder, and paths may be null, arriving as null.
     */
    SearchResultsParcel getFilesInfo(String[] paths, ProgressStatus progressStatus) throws RemoteException;

    FolderInfo getFolder(String path) throws RemoteException;

    /**
     * Code 25; the same path-array request as getFilesInfo but with no callback.
     */
    SearchResultsParcel getPathsInfo(String[] paths) throws RemoteException;

    /**
     * Code 16; both writer and progressStatus are passed as binders, not copied.
     */
    StorageError renameFile(String path, StorageWriter writer, ProgressStatus progressStatus) throws RemoteException;

    /**
     * Code 17; same wire format as searchFiles, code 12.
     */
    SearchResultsParcel scanFiles(String[] paths, String query, boolean recursive, boolean ignoreCase, ProgressStatus progressStatus) throws RemoteException;

    SearchResultsParcel searchFiles(String[] paths, String query, boolean recursive, boolean ignoreCase, ProgressStatus progressStatus) throws RemoteException;

    /**
     * Code 9; options is a nullable Parcelable.
     */
    BytesResult listFiles(String path, ListOptions options) throws RemoteException;

    /**
     * Code 8; buffer is only sent and never written back, so changes the server makes to its copy
     * stay on the server.
     */
    DataResult appendData(String path, long offset, byte[] buffer, int bufferOffset, int length) throws RemoteException;

    /**
     * Code 7; through a Proxy, buffer must be non-null because its length is read before sending,
     * and it is overwritten in full by the reply.
     */
    DataResult readFile(String path, long offset, byte[] buffer, int bufferOffset, int length) throws RemoteException;

    /**
     * Code 13; descriptor and fileInfo are sent as nullable Parcelables ahead of the path.
     */
    StorageError writeFile(ParcelFileDescriptor descriptor, FileInfo fileInfo, String path, boolean overwrite, ProgressStatus progressStatus) throws RemoteException;

    StorageError createFolder(String path, FileInfo fileInfo) throws RemoteException;

    /**
     * Code 24; the reply carries the boolean as an int.
     */
    boolean isMounted(String path) throws RemoteException;

    FolderInfo listDirectory(String path) throws RemoteException;

    /**
     * Code 14; the caller keeps its descriptor open, since the request writes it with flags 0.
     */
    StorageError saveFile(String path, ParcelFileDescriptor descriptor, ProgressStatus progressStatus) throws RemoteException;

    /**
     * Code 22; status is the only live callback among its arguments.
     */
    StorageError exportFile(ParcelFileDescriptor descriptor, FileInfo fileInfo, StoragePath target, BatchProgress progress, BatchProgressStatus status) throws RemoteException;

    StorageError createFile(String path, FileInfo fileInfo) throws RemoteException;

    StorageError closeFile(String path) throws RemoteException;

    /**
     * Code 18; sources travel as a typed array whose null entries are preserved.
     */
    MoveResult moveFile(StoragePath[] sources, StoragePath target) throws RemoteException;

    /**
     * Code 19; type passes through untouched.
     */
    StorageSnapshot startTask(StoragePath[] paths, int type, BatchProgress progress, BatchProgressStatus status) throws RemoteException;

    /**
     * Code 20; returns the same VolumeSet type as transferFiles.
     */
    VolumeSet deleteFiles(StoragePath[] paths, boolean recursive, BatchProgress progress, BatchProgressStatus status) throws RemoteException;

    /**
     * Code 21; the request has nine fields, read back in declaration order by case 21.
     */
    VolumeSet transferFiles(StoragePath[] sources, StoragePath[] selected, StoragePath[] excluded, boolean move, StoragePath target, boolean overwrite, FileOperations operations, BatchProgress progress, BatchProgressStatus status) throws RemoteException;
}
