/*
 * Exposes a storage handle as a file descriptor by registering this callback with StorageManager's
 * proxy descriptor mechanism, which forwards each read, write, size and fsync request to the
 * StorageFacade singleton. Callbacks run on a HandlerThread that each instance starts in its
 * constructor and quits on release, so every opened proxy owns one thread for its lifetime. Any
 * StorageException from the facade reaches the caller as EIO.
 */
package com.galmefen.storage_sdk;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;

/**
 * Proxy file descriptor callback that serves file operations through {@link StorageFacade}.
 */
@SuppressLint("NewApi")
class ProxyFileCallback extends ProxyFileDescriptorCallback {

    private final StorageHandle storage;
    private final HandlerThread thread;

    private ProxyFileCallback(StorageHandle storage) {
        this.storage = storage;
        // The thread name joins the handle's string form with this instance's hash code, so two
        // proxies over the same handle get distinct thread names.
        this.thread = new HandlerThread(storage.toString() + hashCode());
        thread.start();
    }

    /**
     * Open file for read/write operation as proxy.
     *
     * @param mode operation mode to open file descriptor
     * @param storage storage handle
     * @return proxy file descriptor
     * @throws StorageException if can't open proxy
     */
    static ParcelFileDescriptor openProxyFile(String mode, StorageHandle storage)
            throws StorageException {
        try {
            //clear the create flag
            int flags = ParcelFileDescriptor.parseMode(mode) & ~ParcelFileDescriptor.MODE_CREATE;
            // The callback is built before the call because its already started thread supplies
            // the Looper for the Handler that delivers every callback.
            ProxyFileCallback callback = new ProxyFileCallback(storage);
            return storageManager().openProxyFileDescriptor(flags, callback, new Handler(callback.thread.getLooper()));
        } catch (IOException ex) {
            // A null message becomes an empty string, so the StorageException always gets a
            // non-null message.
            String msg = ex.getMessage() == null ? "" : ex.getMessage();
            throw new StorageException(msg);
        }
    }

    /**
     * Storage manager of the document provider
     *
     * @return {@link StorageManager} instance
     */
    private static StorageManager storageManager() {
        return StorageSDKDocumentProvider.getStorageManager();
    }

    @Override
    public void onFsync() throws ErrnoException {
        try {
            StorageFacade.getInstance().sync(storage);
        } catch (StorageException e) {
            // Every facade failure collapses to EIO, so the original message is lost to the
            // descriptor's reader.
            throw new ErrnoException("onFsync", OsConstants.EIO);
        }
    }

    @Override
    public long onGetSize() throws ErrnoException {
        try {
            return StorageFacade.getInstance().getSize(storage);
        } catch (StorageException e) {
            throw new ErrnoException("onGetSize", OsConstants.EIO);
        }
    }

    @Override
    public int onRead(long offset, int size, byte[] data) throws ErrnoException {
        try {
            // The facade fills data starting at index zero, and the returned count is what the
            // reader sees.
            return StorageFacade.getInstance().read(storage, offset, size, data);
        } catch (StorageException e) {
            throw new ErrnoException("onRead", OsConstants.EIO);
        }
    }

    @Override
    public void onRelease() {
        // quitSafely lets messages already queued finish before the looper stops, ending the
        // thread started in the constructor.
        thread.quitSafely();
    }

    @Override
    public int onWrite(long offset, int size, byte[] data) throws ErrnoException {
        try {
            return StorageFacade.getInstance().write(storage, offset, size, data);
        } catch (StorageException e) {
            throw new ErrnoException("onWrite", OsConstants.EIO);
        }
    }
}
