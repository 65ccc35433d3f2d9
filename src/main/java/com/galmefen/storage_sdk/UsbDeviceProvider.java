/*
 * Exposes attached USB devices to a mount manager and publishes that manager to remote clients
 * through a binder stub. bindService builds the provider from the system UsbManager, wraps it in
 * UsbServiceStub and registers the permission receiver; releaseService releases every volume and
 * undoes that. Calls into UsbManager go through MainThreadCall, which runs them on the main thread
 * and waits for the answer. Volume work is delegated to StorageBridge. tryMount starts a
 * permission request whose answer arrives at PermissionReceiver. Two static single-thread
 * executors keep permission results and blocking probes each in order and off the caller's thread.
 */
package com.galmefen.storage_sdk;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class UsbDeviceProvider extends AbstractMountManager {

    /**
     * Shared by every provider; PermissionReceiver queues its rechecks here so they run one after
     * another.
     */
    private static final Executor receiverExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs every probeVolume load in turn, so two probes never call StorageBridge.attachDevice at
     * the same time.
     */
    private static final Executor blockingExecutor = Executors.newSingleThreadExecutor();
    private final Context context;
    private final UsbManager usbManager;
    /**
     * One receiver object per provider, so the instance that is registered is the same one later
     * unregistered.
     */
    private final BroadcastReceiver permissionReceiver = new PermissionReceiver(this);

    UsbDeviceProvider(DeviceEventSink sink, Context ctx, UsbManager usbManager) {
        super(sink);
        this.context = ctx;
        this.usbManager = usbManager;
    }

    private void unregisterReceiver2() {
        new VoidTask() {
            @Override
            protected void onExecute(Void nothing) {
                context.unregisterReceiver(permissionReceiver);
            }
        }.execute();

    }

    // Releases every volume known to the service, then detaches the service.
    static void releaseService(AtomicReference<ProgressCallback> svc) {
        // Does nothing when no service is bound. Volumes are fetched with the UNKNOWN_DEVICE type
        // code and released by path. A RemoteException ends the loop, but the stub is still
        // released and the reference cleared.
        if (svc.get() != null) {
            try {
                final VolumeList volumes = svc.get().getBlockDevice(StorageDevice.DeviceType.toInt(StorageDevice.DeviceType.UNKNOWN_DEVICE));
                if (volumes != null) {
                    final StorageDevice[] devices = volumes.getDevices();
                    if (devices != null) {
                        for (final StorageDevice storageDevice : devices) {
                            if (storageDevice != null) {
                                svc.get().releaseVolume(storageDevice.getPath());
                            }
                        }
                    }
                }
            } catch (RemoteException ignored) {
            }
            // Only a local UsbServiceStub holds a provider whose receiver must be unregistered.
            if (svc.get() instanceof UsbServiceStub) {
                ((UsbServiceStub) svc.get()).release();
            }
            svc.set(null);
        }
    }

    static void bindService(AtomicReference<ProgressCallback> svc, StorageSDKService storageSDKService) {
        // The system service is looked up on the main thread. If it is not a UsbManager, the
        // provider gets null and then reports no devices, no permission and no handles.
        final Object objUsbMgrSvc = new MainThreadCall<Object>() {
            @Override
            protected Object compute() {
                return storageSDKService.getSystemService(Context.USB_SERVICE);
            }
        }.callOnMainThread();
        UsbManager usbManager = null;
        // Shared by the monitor, which delivers batches to it, and the stub, which adds and
        // removes entries. Copy-on-write lets a batch be delivered while listeners change.
        final CopyOnWriteArrayList<BatchListener> listeners = new CopyOnWriteArrayList<>();
        if (objUsbMgrSvc instanceof UsbManager) {
            usbManager = (UsbManager) objUsbMgrSvc;
        }
        final UsbDeviceProvider provider = new UsbDeviceProvider(new UsbDeviceMonitor() {
            @Override
            void onBatchReady() {
                storageSDKService.refreshForeground();
            }

            @Override
            void onBatchProcessed(BatchResult res) {
                // A RemoteException from one listener is dropped, so the remaining listeners still
                // get the batch.
                for (final BatchListener l : listeners) {
                    try {
                        l.onBatch(res);
                    } catch (RemoteException ignored) {
                    }
                }
            }
        }, storageSDKService.getApplicationContext(), usbManager);
        // Only the first binding wins: if a stub is already set, this new provider is discarded
        // and its receiver is never registered.
        if (svc.compareAndSet(null, new UsbServiceStub(provider, listeners))) {
            provider.registerPermissionReceiver();
        }
    }

    void registerPermissionReceiver() {
        new VoidTask() {

            private void registerWithFlags() {
                context.registerReceiver(permissionReceiver, new IntentFilter("com.galmefen.storage_sdk.req_permissions"), Context.RECEIVER_EXPORTED);
            }

            @SuppressLint("UnspecifiedRegisterReceiverFlag")
            private void registerLegacy() {
                context.registerReceiver(permissionReceiver, new IntentFilter("com.galmefen.storage_sdk.req_permissions"));
            }

            @Override
            protected void onExecute(Void nothing) {
                // Context.RECEIVER_EXPORTED exists only from API 33, so older versions use the
                // two-argument overload with the same filter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerWithFlags();
                } else {
                    registerLegacy();
                }
            }
        }.execute();
    }

    @Override
    boolean isDeviceAvailable(final AttachedDevice dev) {
        // A missing manager or a wrapper without a device answers false without a main-thread
        // round trip.
        if (usbManager == null || (dev).getUsbDevice() == null) {
            return false;
        }
        // hasPermission runs on the main thread, and any exception it throws counts as no
        // permission.
        boolean ret = Boolean.TRUE.equals(new MainThreadCall<Boolean>() {
            @Override
            protected Boolean compute() {
                try {
                    return usbManager.hasPermission((dev).getUsbDevice());
                } catch (Exception e) {
                    return false;
                }
            }
        }.callOnMainThread());
        // Polls the permission a few more times with a short pause in between.
        for (int n = 4; !ret && n > 0; n--) {
            try {
                // With four retries of 20 ms, a denied device costs five main-thread checks and
                // about 80 ms of sleep before false is returned. An interrupt only cuts one pause
                // short.
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            ret = Boolean.TRUE.equals(new MainThreadCall<Boolean>() {
                @Override
                protected Boolean compute() {
                    try {
                        return usbManager.hasPermission((dev).getUsbDevice());
                    } catch (Exception e) {
                        return false;
                    }
                }
            }.callOnMainThread());
        }
        return ret;
    }

    @Override
    Collection<AttachedDevice> getDevices() {
        if (usbManager != null) {
            // The device map is read on the main thread and only its values are kept. Null entries
            // are skipped, and a missing manager or a null result gives an empty list.
            final Collection<UsbDevice> usbDevices = new MainThreadCall<Collection<UsbDevice>>() {
                @Override
                protected Collection<UsbDevice> compute() {
                    return usbManager.getDeviceList().values();
                }
            }.callOnMainThread();
            if (usbDevices != null) {
                final Collection<AttachedDevice> devices = new ArrayList<>(usbDevices.size());
                for (final UsbDevice dev : usbDevices) {
                    final UsbDeviceWrapper wrap = UsbDeviceWrapper.wrap(dev);
                    if (wrap != null) {
                        devices.add(wrap);
                    }
                }
                return devices;
            }
        }
        return Collections.emptyList();
    }

    private void requestPermission(AttachedDevice dev, PendingIntent pendingIntent) {
        usbManager.requestPermission((dev).getUsbDevice(), pendingIntent);
    }

    @Override
    ProbeResult findVolume(final String path) {
        // Each override from here to getAllVolumes passes its arguments straight to the
        // StorageBridge function it calls.
        return StorageBridge.detachDevice(path);
    }

    @Override
    BytesResult openStorage(String path, ListOptions options) {
        return StorageBridge.readAttributes(path, options);
    }

    @Override
    boolean matchesPartition(int partition, int type, int flags) {
        return StorageBridge.checkPermission(partition, type, flags);
    }

    @Override
    VolumeList getVolumesByDevice(String dev) {
        return StorageBridge.getDevices(dev);
    }

    @Override
    VolumeList getAllVolumes() {
        return StorageBridge.listDevices();
    }

    @Override
    ProbeResult probeVolume(final String path, int flags) {
        // A one-element array lets the executor thread hand its result back to this caller.
        final ProbeResult[] res = new ProbeResult[1];
        final ReentrantLock lock = new ReentrantLock();
        final Condition cond = lock.newCondition();
        // The lock is held before the task is queued. The worker cannot signal until await
        // releases the lock, so the signal cannot be missed.
        lock.lock();
        try {
            blockingExecutor.execute(new LoadDeviceRunnable(lock, res, path, flags, cond));
            try {
                // An interrupt ends the wait early, and res[0] is then null if the load has not
                // stored its result yet.
                cond.await();
            } catch (InterruptedException e) {
            }
        } finally {
            lock.unlock();
        }
        return res[0];
    }

    @Override
    VolumeHandle openHandle(final AttachedDevice dev) {
        if (usbManager != null) {
            // openDevice runs on the main thread. A null connection becomes a null handle, as does
            // a missing manager.
            return UsbConnectionWrapper.wrap(new MainThreadCall<UsbDeviceConnection>() {
                @Override
                protected UsbDeviceConnection compute() {
                    return usbManager.openDevice(dev.getUsbDevice());
                }
            }.callOnMainThread());
        }
        return null;
    }

    @Override
    boolean tryMount(final PendingIntentCreator creator, final AttachedDevice dev) {
        boolean ret = false;
        if (usbManager != null && creator != null) {
            PendingIntent pendingIntent = null;
            try {
                // FLAG_UPDATE_CURRENT makes a repeated request with code 0 refresh the existing
                // intent. On newer versions FLAG_MUTABLE is added so the system can fill in the
                // device and grant extras that PermissionReceiver reads.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                // The intent is limited to this app's package and carries exactly the action the
                // permission receiver filters on.
                pendingIntent = creator.createPendingIntent(
                        0,
                        new Intent("com.galmefen.storage_sdk.req_permissions").setPackage(context.getPackageName()), flags);
            } catch (RemoteException ignored) {
            }
            // Returning true means only that the request was posted to the main thread. The grant
            // itself arrives later at PermissionReceiver, and a failed remote create returns
            // false.
            if (pendingIntent != null) {
                final PendingIntent permissionIntent = pendingIntent;
                new Handler(Looper.getMainLooper()).post(new PermissionRequestRunnable(this, dev, permissionIntent));
                ret = true;
            }
        }
        return ret;
    }

    record UsbDeviceWrapper(UsbDevice device) implements AttachedDevice {

        /**
         * A null device gives a null wrapper, so system values can be passed through without a
         * separate check.
         */
        static UsbDeviceWrapper wrap(final UsbDevice device) {
            return (device == null) ? null : new UsbDeviceWrapper(device);
        }

        @Override
        public String getId2() {
            return device.getDeviceName();
        }

        @Override
        public UsbDevice getUsbDevice() {
            return device;
        }

        @Override
        public PartitionInfo getPartition(int n) {
            // n is a USB interface index reused as a partition index, and it must be below
            // getPartitionCount().
            return new UsbInterfaceWrapper(device.getInterface(n));
        }

        @Override
        public int getPartitionCount() {
            return device.getInterfaceCount();
        }

        /**
         * Presents one USB interface's class, subclass and protocol as partition info.
         */
        private record UsbInterfaceWrapper(UsbInterface usbInterface) implements PartitionInfo {

            @Override
            public int getInterfaceClass() {
                return usbInterface.getInterfaceClass();
            }

            @Override
            public int getInterfaceSubclass() {
                return usbInterface.getInterfaceSubclass();
            }

            @Override
            public int getInterfaceProtocol() {
                return usbInterface.getInterfaceProtocol();
            }

        }
    }

    /**
     * Unregisters through a VoidTask, the same mechanism that registered the receiver.
     */
    static void unregisterPermissionReceiver(UsbDeviceProvider provider) {
        provider.unregisterReceiver2();
    }

    static Executor getReceiverExecutor() {
        return receiverExecutor;
    }

    static void requestPermissionOn(UsbDeviceProvider provider, AttachedDevice dev, PendingIntent pendingIntent) {
        provider.requestPermission(dev, pendingIntent);
    }

    /**
     * Takes the same lock, result slot, path, flags and condition that probeVolume hands to
     * LoadDeviceRunnable.
     */
    public static void loadDeviceLocked(ReentrantLock lock, ProbeResult[] res, String path, int flags, Condition cond) {
        loadDeviceAndSignal(lock, res, path, flags, cond);

    }

    private static void loadDeviceAndSignal(ReentrantLock lock, ProbeResult[] res, String path, int flags, Condition cond) {
        lock.lock();
        try {
            // The result is stored before the signal, and both happen under the lock, so the
            // waiting probeVolume sees the value once await returns.
            res[0] = StorageBridge.attachDevice(path, flags);
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    // Runs compute() on the main thread and waits for its result.
    static abstract class MainThreadCall<E> {

        /**
         * Stores compute()'s result and wakes the waiting caller while holding that caller's lock.
         */
        private void computeAndSignal(ReentrantLock lock, AtomicReference atomicReference, Condition cond) {
            lock.lock();
            try {
                atomicReference.set(compute());
                cond.signal();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Takes the same four values that callOnMainThread hands to MainThreadRunnable.
         */
        public static void runAndSignal(MainThreadCall mainThreadCall, ReentrantLock lock, AtomicReference atomicReference, Condition cond) {
            mainThreadCall.computeAndSignal(lock, atomicReference, cond);
        }

        protected abstract E compute();

        E callOnMainThread() {
            // On the main thread, compute() runs directly, because posting and then waiting there
            // would block the looper that must run the post.
            if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
                return compute();
            }
            AtomicReference reference = new AtomicReference<>(null);
            ReentrantLock lock = new ReentrantLock();
            Condition cond = lock.newCondition();
            // Locked before posting, for the same reason as in probeVolume: the main thread cannot
            // signal until await releases the lock.
            lock.lock();
            try {
                Runnable runnable = new MainThreadRunnable(this, lock, reference, cond);
                if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
                    new Handler(Looper.getMainLooper()).post(runnable);
                } else {
                    runnable.run();
                }
                try {
                    // An interrupt stops the wait, so the method can return null before compute()
                    // has finished.
                    cond.await();
                } catch (InterruptedException e) {
                }
            } finally {
                lock.unlock();
            }
            return (E) reference.get();
        }
    }

    private record UsbConnectionWrapper(UsbDeviceConnection connection) implements VolumeHandle {

        static UsbConnectionWrapper wrap(final UsbDeviceConnection connection) {
            return (connection == null) ? null : new UsbConnectionWrapper(connection);
        }

        @Override
        public int getVolumeId() {
            // The volume id is the connection's raw file descriptor, which is usable only until
            // close is called.
            return connection.getFileDescriptor();
        }

        @Override
        public void close() {
            connection.close();
        }

    }

    private record ParcelFdWrapper(ParcelFileDescriptor descriptor) implements StorageHandle {

        static ParcelFdWrapper wrap(final ParcelFileDescriptor fd) {
            return (fd == null) ? null : new ParcelFdWrapper(fd);
        }

        @Override
        public int getFlags() {
            // getFlags returns the descriptor's fd number rather than any flag bits.
            return descriptor.getFd();
        }

        @Override
        public void close() {
            try {
                // An IOException on close is dropped, so closing never throws.
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }


    /**
     * Binder-facing side of the provider: each call forwards to the provider. Device arguments go
     * through UsbDeviceWrapper.wrap, so a null UsbDevice reaches the provider as null.
     */
    private static class UsbServiceStub extends ProgressCallback.Stub {

        final UsbDeviceProvider provider;
        private final CopyOnWriteArrayList<BatchListener> listeners;

        UsbServiceStub(UsbDeviceProvider provider, CopyOnWriteArrayList<BatchListener> listeners) {
            this.listeners = listeners;
            this.provider = provider;
        }

        @Override
        public void onDeviceDetached(final UsbDevice device) {
            provider.unmountDevice(UsbDeviceWrapper.wrap(device));
        }

        @Override
        public void addListener(final BatchListener listener) {
            // Null listeners are ignored, but adding the same listener again stores it twice.
            if (listener != null) {
                listeners.add(listener);
            }
        }

        @Override
        public void onPermissionResult(final UsbDevice device, final PendingIntentCreator pendingIntentCreator) {
            provider.mountDevice(pendingIntentCreator, UsbDeviceWrapper.wrap(device));
        }

        @Override
        public VolumeList getBlockDevice(final int type) {
            return provider.getVolumesByType(type);
        }

        @Override
        public BytesResult openStream(final String path, final ListOptions options) {
            return provider.getStorage(path, options);
        }

        @Override
        public void onDescriptorReceived(final String path, final ParcelFileDescriptor descriptor) {
            provider.mountAsync(path, ParcelFdWrapper.wrap(descriptor));
        }

        void release() {
            // Once this runs, permission broadcasts no longer reach this provider's receiver.
            provider.unregisterPermissionReceiver(provider);
        }

        @Override
        public void removeListener(final BatchListener listener) {
            if (listener != null) {
                // remove drops only the first matching entry, so a listener added twice must be
                // removed twice.
                listeners.remove(listener);
            }
        }

        @Override
        public VolumeList getDirectory(final String path) {
            return provider.getVolumesFor(path);
        }

        @Override
        public void releaseVolume(final String path) {
            provider.unmountByName(path);
        }

        @Override
        public void onPermissionRevoked(final UsbDevice device, final PendingIntentCreator pendingIntentCreator) {
            provider.refreshDevices(pendingIntentCreator, UsbDeviceWrapper.wrap(device));
        }
    }

}
