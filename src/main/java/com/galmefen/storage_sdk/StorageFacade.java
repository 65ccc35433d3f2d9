package com.galmefen.storage_sdk;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import usb.UsbCallback;

/**
 * Static entry points that forward every call to the shared StorageCore instance.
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

    public static void registerPath(String str) {
        StorageCore.INSTANCE.registerPath(str);
    }

    /**
     * Sends the attach mode's ordinal as the log level, so reordering the AttachMode constants
     * changes the level sent.
     */
    public static void setLogLevel(StorageVolume.AttachMode attachMode) {
        StorageCore.INSTANCE.setLogLevel(attachMode.ordinal());
    }

    public static void unregisterPath(String str) {
        StorageCore.INSTANCE.unregisterPath(str);
    }

    public interface DeviceListCallback {
        void onDevicesListed(StorageError storageError, StorageDevice[] storageDeviceArr);
    }
}
