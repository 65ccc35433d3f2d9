/*
 * Listener contract for the storage layer. onStorageChanged carries no data. onDevicesChanged
 * gives one batch of attached and detached devices plus per-attach results, each pairing an error
 * with the storage device and USB device it belongs to.
 */
package usb;

import android.hardware.usb.UsbDevice;
import android.util.Pair;

import com.galmefen.storage_sdk.StorageDevice;
import com.galmefen.storage_sdk.StorageError;

import java.util.ArrayList;

/**
 * Storage device events: a change of the storage state, and one batch of attached and detached
 * devices with the attach results (error, with the storage device and USB device it concerns).
 */
public interface UsbCallback {
    void onStorageChanged();

    void onDevicesChanged(ArrayList<StorageDevice> attached, ArrayList<StorageDevice> detached,
                          ArrayList<Pair<StorageError, Pair<StorageDevice, UsbDevice>>> changed);
}
