/*
 * Keeps the app-side state for USB devices and disk images: the context, the UsbCallback, the
 * auto-mount mode and whether a batch listener is registered. Every request except listDevices
 * goes through ServiceManager as a queue-0 DeviceCall, which has no disconnect action and does
 * nothing if the service has no device manager. Batches arrive through listener; onDeviceBatch
 * starts the auto-mounts and posts the callback to the main thread. Batches reach the service-side
 * listener only after registerCallback has queued addListener, and initialize removes it again.
 */
package com.galmefen.storage_sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import usb.UsbCallback;

/**
 * Client half of the device-management binder (IStorageSdkService code 2). It tells the service
 * about USB devices and disk images, registers a batch listener, and turns each device batch into
 * one UsbCallback.onDevicesChanged on the main thread. Devices of a batch are mounted with the
 * auto-mount mode first, unless that mode is FS_DETACH.
 */
final class StorageCore {

    static final StorageCore INSTANCE = new StorageCore();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile Context context;

    private volatile UsbCallback callback;

    /** AttachMode ordinal the devices of each batch are mounted with. */
    private volatile int mountMode = StorageVolume.AttachMode.FS_DETACH.ordinal();

    /**
     * Whether addListener has been requested; guarded by this, and set before the remote call so
     * that two callers cannot both register.
     */
    private boolean listening;

    private final BatchListener listener = new BatchListener.Stub() {
        @Override
        public void onBatch(BatchResult result) {
            onDeviceBatch(result);
        }
    };

    /** Lets the service ask for the PendingIntent of a USB permission request. */
    private final PendingIntentCreator pendingIntentCreator = new PendingIntentCreator.PendingIntentCreatorStub() {
        @Override
        public PendingIntent createPendingIntent(int requestCode, Intent intent, int flags) {
            final Context ctx = context;
            // Null when no context has been set or no intent was given; otherwise a broadcast
            // PendingIntent with the request code and flags the service chose.
            return (ctx == null || intent == null) ? null : PendingIntent.getBroadcast(ctx, requestCode, intent, flags);
        }
    };

    private StorageCore() {
    }

    private abstract static class DeviceCall implements ServiceManager.RemoteCall {
        @Override
        public int getQueueType() {
            return 0;
        }

        @Override
        public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) throws RemoteException {
            // Device requests are fire-and-forget: no result is delivered through state, and the
            // request is dropped when the device manager is null.
            final ProgressCallback devices = service.getProgressCallback();
            if (devices != null) {
                call(devices);
            }
        }

        abstract void call(ProgressCallback devices) throws RemoteException;
    }

    private void setContext(Context ctx) {
        if (ctx != null) {
            // Also passes the context to ServiceManager, which keeps only the first one it
            // receives.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            ServiceManager.initialize(ctx);
        }
    }

    /**
     * Takes the callback, starts listening for device batches, and hands the intent's USB device
     * to the service: attached or detached, or with any other intent, every device the USB
     * manager lists.
     */
    void handleUsbIntent(Context ctx, Intent intent, UsbCallback usbCallback) {
        setContext(ctx);
        registerCallback(usbCallback);
        final UsbDevice device = intent == null ? null : (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device != null && UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            ServiceManager.instance.enqueue(new DeviceCall() {
                @Override
                void call(ProgressCallback devices) throws RemoteException {
                    devices.onDeviceDetached(device);
                }
            }, null);
        } else {
            // Only an attach intent passes its device on; any other intent, or an attach intent
            // with no device, passes null, which asks the service to check every listed device.
            onUsbDeviceAttached(ctx, UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent == null ? null : intent.getAction()) ? device : null);
        }
    }

    /**
     * Back to the first state: stops listening and drops the callback.
     */
    void initialize(Context ctx) {
        setContext(ctx);
        // The callback is cleared even when no listener is registered, so later batches reach no
        // one.
        callback = null;
        synchronized (this) {
            if (!listening) {
                return;
            }
            listening = false;
        }
        // listening is cleared before removeListener is queued, so a registerCallback right after
        // this queues a fresh addListener that runs after it on the same worker.
        ServiceManager.instance.enqueue(new DeviceCall() {
            @Override
            void call(ProgressCallback devices) throws RemoteException {
                devices.removeListener(listener);
            }
        }, null);
    }

    void listDevices(final StorageDevice.DeviceType deviceType, final StorageFacade.DeviceListCallback deviceListCallback) {
        ServiceManager.instance.enqueue(new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) throws RemoteException {
                // The service's answer is delivered through state, so it is dropped if the
                // connection was already reported lost.
                final VolumeList list = service.getProgressCallback().getBlockDevice(StorageDevice.DeviceType.toInt(deviceType));
                state.execute(() -> deviceListCallback.onDevicesListed(list.getError(), list.getDevices()));
            }

            @Override
            public void onConnectionFailed(ServiceManager.CallbackState state) {
                // Failing to reach the service and losing the connection both report
                // cantConnectToService with a null list.
                state.execute(() -> deviceListCallback.onDevicesListed(StorageError.cantConnectToService(), null));
            }
        }, () -> deviceListCallback.onDevicesListed(StorageError.cantConnectToService(), null));
    }

    /**
     * A USB device is here: the service checks it, asks for permission when needed and probes it.
     * Without a device, every device the USB manager lists is checked against the known ones.
     */
    void onUsbDeviceAttached(Context ctx, final UsbDevice usbDevice) {
        setContext(ctx);
        final UsbCallback current = callback;
        if (current != null) {
            // The callback hears of a storage change at once on the main thread, before the
            // service has been asked anything.
            mainHandler.post(current::onStorageChanged);
        }
        ServiceManager.instance.enqueue(new DeviceCall() {
            @Override
            void call(ProgressCallback devices) throws RemoteException {
                if (usbDevice != null) {
                    // The same pendingIntentCreator is passed both ways so the service can build
                    // the permission request's PendingIntent in this process.
                    devices.onPermissionResult(usbDevice, pendingIntentCreator);
                } else {
                    devices.onPermissionRevoked(null, pendingIntentCreator);
                }
            }
        }, null);
    }

    void registerCallback(UsbCallback usbCallback) {
        // The callback is replaced on every call, null included, but a null callback neither
        // registers nor removes the listener.
        callback = usbCallback;
        synchronized (this) {
            if (usbCallback == null || listening) {
                return;
            }
            listening = true;
        }
        ServiceManager.instance.enqueue(new DeviceCall() {
            @Override
            void call(ProgressCallback devices) throws RemoteException {
                devices.addListener(listener);
            }
        }, null);
    }

    /** Detaches the device of the given name or image path. */
    void detachDevice(final String path) {
        ServiceManager.instance.enqueue(new DeviceCall() {
            @Override
            void call(ProgressCallback devices) throws RemoteException {
                devices.releaseVolume(path);
            }
        }, null);
    }

    /** Sets the auto-mount mode (an AttachMode ordinal). */
    void setMountMode(int mode) {
        // Read once per batch in onDeviceBatch, where it indexes AttachMode.values(), so it must
        // be a valid ordinal.
        mountMode = mode;
    }

    /** Attaches a disk-image file as a device. */
    void attachImage(final String path) {
        ServiceManager.instance.enqueue(new DeviceCall() {
            @Override
            void call(ProgressCallback devices) throws RemoteException {
                ParcelFileDescriptor descriptor = null;
                try {
                    // Opened read-write; if the file cannot be opened, the service is still told
                    // about the path, with a null descriptor.
                    descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (FileNotFoundException ignored) {
                }
                devices.onDescriptorReceived(path, descriptor);
            }
        }, null);
    }

    private void onDeviceBatch(BatchResult result) {
        final StorageDevice[] attached = result.getAttached();
        // Read once so every device of the batch uses the same mode even if setMountMode runs
        // meanwhile.
        final int mode = mountMode;
        if (mode != StorageVolume.AttachMode.FS_DETACH.ordinal() && attached != null) {
            final StorageVolume.AttachMode attachMode = StorageVolume.AttachMode.values()[mode];
            for (StorageDevice device : attached) {
                final Volume[] volumes = device == null ? null : device.getVolumes();
                for (Volume volume : volumes == null ? new Volume[0] : volumes) {
                    final StorageVolume[] fileSystems = volume == null ? null : volume.getStorageVolumes();
                    // Null devices, volumes and volume arrays are skipped at every level; each
                    // file system on each attached volume gets its own AsyncCall.
                    for (final StorageVolume fs : fileSystems == null ? new StorageVolume[0] : fileSystems) {
                        new AsyncCall<StorageError>() {
                            @Override
                            public void execute() {
                                // The file system's label and the chosen mode go to
                                // VolumeRequests, and the adapter completes the AsyncCall with the
                                // returned error.
                                VolumeRequests.getVolumeInfoAsync(fs.getLabel(), attachMode, new ResultCallbackAdapter(this));
                            }
                        }.run();
                    }
                }
            }
        }
        // Copies are made so the lists handed to the main thread are independent of the batch's
        // arrays; missing arrays become empty lists.
        final ArrayList<StorageDevice> attachedList = new ArrayList<>(attached == null ? new ArrayList<StorageDevice>() : Arrays.asList(attached));
        final StorageDevice[] detached = result.getDetached();
        final ArrayList<StorageDevice> detachedList = new ArrayList<>(detached == null ? new ArrayList<StorageDevice>() : Arrays.asList(detached));
        final ArrayList<Pair<StorageError, Pair<StorageDevice, UsbDevice>>> changed = new ArrayList<>();
        final UsbEvent[] events = result.getEvents();
        if (events != null) {
            for (UsbEvent event : events) {
                changed.add(new Pair<>(event.getError(), new Pair<>(event.getDevice(), event.getUsbDevice())));
            }
        }
        // The callback is read once, so a callback cleared after this point still gets this batch.
        final UsbCallback current = callback;
        if (current != null) {
            mainHandler.post(() -> current.onDevicesChanged(attachedList, detachedList, changed));
        }
    }
}
