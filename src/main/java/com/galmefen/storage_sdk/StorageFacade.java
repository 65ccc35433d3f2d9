/*
 * Only setMountMode converts its argument; every other static method passes it unchanged to
 * StorageCore.INSTANCE. The package-level instance methods each wrap one StorageOperations call in
 * an AsyncCall, take the error and value from run(), and pass the error to check before any value
 * is used. So a caller either gets a value that came with an ok error or a StorageException.
 */
package com.galmefen.storage_sdk;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Pair;

import usb.UsbCallback;

/**
 * Static entry points that forward every call to the shared StorageCore instance, and the I/O of
 * the documents provider's open documents.
 */
public final class StorageFacade {
    public static void handleUsbIntent(Context context, Intent intent, UsbCallback callback) {
        StorageCore.INSTANCE.handleUsbIntent(context, intent, callback);
    }

    public static void initialize(Context context) {
        StorageCore.INSTANCE.initialize(context);
    }

    public static void listDevices(StorageDevice.DeviceType deviceType, DeviceListCallback deviceListCallback) {
        StorageCore.INSTANCE.listDevices(deviceType, deviceListCallback);
    }

    public static void onUsbDeviceAttached(Context context, UsbDevice usbDevice) {
        StorageCore.INSTANCE.onUsbDeviceAttached(context, usbDevice);
    }

    public static void registerCallback(UsbCallback callback) {
        StorageCore.INSTANCE.registerCallback(callback);
    }

    public static void detachDevice(String str) {
        StorageCore.INSTANCE.detachDevice(str);
    }

    /**
     * Sends the attach mode's ordinal as the mount mode, so reordering the AttachMode constants
     * changes the level sent.
     */
    public static void setMountMode(StorageVolume.AttachMode attachMode) {
        StorageCore.INSTANCE.setMountMode(attachMode.ordinal());
    }

    public static void attachImage(String str) {
        StorageCore.INSTANCE.attachImage(str);
    }

    private static final StorageFacade instance = new StorageFacade();

    /**
     * The I/O side used by the documents provider for its open documents. Each call blocks until
     * the storage service answers, and a failure throws StorageException.
     */
    static StorageFacade getInstance() {
        return instance;
    }

    /**
     * A null error counts as failure too and gives the message "null"; only a non-null error whose
     * isOk() is true lets the caller go on.
     */
    private static void check(StorageError error) throws StorageException {
        if (error == null || !error.isOk()) {
            throw new StorageException(String.valueOf(error));
        }
    }

    /**
     * Sync is carried out as a closeFile request on the handle's path; the reply comes through a
     * ResultCallbackAdapter bound to this AsyncCall, and only its error is checked.
     */
    void sync(final StorageHandle storage) throws StorageException {
        check(new AsyncCall<StorageError>() {
            @Override
            public void execute() {
                StorageOperations.closeFile(storage.getPath(), new ResultCallbackAdapter(this));
            }
        }.run());
    }

    /**
     * Size is the SIZE_FILE long of the returned FileInfo, read only after check has passed.
     */
    long getSize(final StorageHandle storage) throws StorageException {
        final Pair<StorageError, FileInfo> result = new AsyncCall<Pair<StorageError, FileInfo>>() {
            @Override
            public void execute() {
                StorageOperations.getFileInfo(storage.getPath(), (error, info) -> complete(new Pair<>(error, info)));
            }
        }.run();
        check(result.first);
        // Reached only when check passed, so the FileInfo belongs to a successful lookup.
        return result.second.getLong(FileInfo.LongField.SIZE_FILE);
    }

    /**
     * Reads up to size bytes at the file offset into data starting at index 0, and returns the
     * count the callback reported; callers wanting another array offset must copy.
     */
    int read(final StorageHandle storage, final long offset, final int size, final byte[] data) throws StorageException {
        final Pair<StorageError, Integer> result = new AsyncCall<Pair<StorageError, Integer>>() {
            @Override
            public void execute() {
                StorageOperations.readFile(storage.getPath(), offset, data, 0, size, (error, count) -> complete(new Pair<>(error, count)));
            }
        }.run();
        check(result.first);
        return result.second;
    }

    /**
     * Sends size bytes from index 0 of data to the file offset and returns the count the callback
     * reported.
     */
    int write(final StorageHandle storage, final long offset, final int size, final byte[] data) throws StorageException {
        final Pair<StorageError, Integer> result = new AsyncCall<Pair<StorageError, Integer>>() {
            @Override
            public void execute() {
                StorageOperations.writeFile(storage.getPath(), offset, data, 0, size, (error, count) -> complete(new Pair<>(error, count)));
            }
        }.run();
        check(result.first);
        return result.second;
    }

    /**
     * Receives the error of the listing together with the devices found.
     */
    public interface DeviceListCallback {
        void onDevicesListed(StorageError storageError, StorageDevice[] storageDeviceArr);
    }
}
