/*
 * Singleton bridge between the storage SDK and app listeners. One shared callback reaches the SDK
 * in two ways: register passes it with a USB intent, and addListener registers it when the first
 * listener joins. The callback sends storage and device-change events to every listener.
 * getDevices fetches USB devices through a DeviceListTask, and setMountMode turns the app's mount
 * modes into SDK attach modes. Dispatch, add and clear all lock the listener list, so changes wait
 * for a dispatch in progress.
 */
package app.storage;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Pair;

import com.galmefen.storage_sdk.StorageFacade;
import com.galmefen.storage_sdk.StorageError;
import com.galmefen.storage_sdk.StorageVolume;
import com.galmefen.storage_sdk.StorageDevice;
import usbevents.StorageCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageManager2 {

    public static final StorageManager2 INSTANCE = new StorageManager2();

    /**
     * The synchronized wrapper doesn't guard iteration, so each loop over this list locks it
     * explicitly.
     */
    private final List<StorageListener> listeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * Because one instance is used for both SDK paths, events from either path reach the same
     * listeners.
     */
    private final StorageCallback storageCallback = new StorageCallback() {
        @Override
        public void onStorageChanged() {
            synchronized (listeners) {
                for (StorageListener listener : listeners) {
                    listener.onStorageChanged();
                }
            }
        }

        @Override
        public void onDevicesChanged(final ArrayList<StorageDevice> attached, final ArrayList<StorageDevice> detached,
                                     final ArrayList<Pair<StorageError, Pair<StorageDevice, UsbDevice>>> changed) {
            // Copy the incoming lists before handing them to the listeners
            final int numberOfAttachedDevices = attached.size();
            final ArrayList<StorageDevice> attachedDevices = new ArrayList<>(numberOfAttachedDevices);

            final int numberOfDetachedDevices = detached.size();
            final ArrayList<StorageDevice> detachedDevices = new ArrayList<>(numberOfDetachedDevices);

            final int numberOfChangedDevices = changed.size();
            final ArrayList<Pair<StorageError, Pair<StorageDevice, UsbDevice>>> changedDevices = new ArrayList<>(numberOfChangedDevices);

            // The lists are new, but their elements are the same StorageDevice objects.
            attachedDevices.addAll(attached);
            detachedDevices.addAll(detached);
            // New outer and inner Pair objects are built, but the StorageError, StorageDevice
            // and UsbDevice instances stay shared. entry.second must be non-null.
            for (Pair<StorageError, Pair<StorageDevice, UsbDevice>> entry : changed) {
                final StorageError storageError = entry.first;
                final StorageDevice storageDevice = entry.second.first;
                final UsbDevice usbDevice = entry.second.second;
                final Pair<StorageDevice, UsbDevice> transformedState = new Pair<>(storageDevice, usbDevice);
                changedDevices.add(new Pair<>(storageError, transformedState));
            }

            // All listeners receive the same copied lists, so changes one listener makes to them
            // are seen by the listeners after it.
            synchronized (listeners) {
                for (StorageListener listener : listeners) {
                    listener.onDevicesChanged(attachedDevices, detachedDevices, changedDevices);
                }
            }
        }
    };

    /**
     * Leaves the list empty, so the next addListener calls registerCallback again.
     */
    private void clearListeners() {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                listeners.clear();
            }
        }
    }

    /**
     * Holds the manager lock so it can't interleave with register. It drops all listeners, then
     * calls StorageFacade.initialize with the context.
     */
    public void unregister(final Context context) {
        synchronized (this) {
            clearListeners();
            StorageFacade.initialize(context);
        }
    }

    /**
     * Replaces any listeners with the given one in this order: clear, hand the intent and shared
     * callback to the SDK, then add. A callback fired synchronously inside handleUsbIntent finds
     * the list empty.
     */
    public void register(final Context context, final Intent intent, final StorageListener listener) {
        synchronized (this) {
            clearListeners();

            StorageFacade.handleUsbIntent(context, intent, this.storageCallback);
            addListener(listener);
        }
    }

    /**
     * Null is ignored and contains drops duplicates by equals. registerCallback runs only when the
     * list goes from empty to non-empty: of two adds, only the first calls it.
     */
    public void addListener(final StorageListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (listeners.isEmpty()) {
                    StorageFacade.registerCallback(storageCallback);
                }
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public void initialize(final Context context) {
        StorageFacade.onUsbDeviceAttached(context, null);
    }

    public StorageDevice[] getDevices() {

        // The array is DeviceListReceiver's copy, or null when the SDK passes no array.
        return new DeviceListTask(this).getResult();
    }

    public void setMountMode(final MountMode mountMode) {
        // A null mountMode throws NullPointerException at the switch. Each of the three constants
        // sets exactly one attach mode.
        switch (mountMode) {
            case DISABLE:
                StorageFacade.setMountMode(StorageVolume.AttachMode.FS_DETACH);
                break;
            case MOUNT_RO:
                StorageFacade.setMountMode(StorageVolume.AttachMode.FS_ATTACH_READ_ONLY);
                break;
            case MOUNT_RW:
                StorageFacade.setMountMode(StorageVolume.AttachMode.FS_ATTACH_READ_WRITE);
                break;
        }
    }

    /**
     * These methods run while the dispatching thread holds the listener list's lock.
     */
    public interface StorageListener {
        void onStorageChanged();

        void onDevicesChanged(ArrayList<StorageDevice> attached, ArrayList<StorageDevice> detached,
                              ArrayList<Pair<StorageError, Pair<StorageDevice, UsbDevice>>> changed);
    }

    /**
     * setMountMode maps DISABLE to FS_DETACH, MOUNT_RO to read-only attach and MOUNT_RW to
     * read-write attach.
     */
    public enum MountMode {
        DISABLE,
        MOUNT_RO,
        MOUNT_RW
    }
}
