/*
 * Coordinates mounting and detaching of storage volumes and attached devices. Each outcome is
 * reported to a DeviceEventSink, while probing, permission checks and volume lookups are left to
 * subclasses through the abstract methods. Entry points bracket their work with callback.acquire
 * and release. A device that is not yet available is handed to enqueue, and that request holds one
 * extra acquire until finishTask, or startNext on failure, releases it. The pendingStates map,
 * keyed by device id or volume name, drops a repeated request while one is in progress or mounted,
 * and tryMount attempts run one at a time under busy, with the rest waiting in pendingQueue.
 */
package com.galmefen.storage_sdk;

import android.hardware.usb.UsbDevice;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class AbstractMountManager {

    /**
     * Per-key record in pendingStates whose action stays null unless a mount succeeded.
     */
    private static final class PendingState {

        private PendingAction pendingAction = null;

        PendingAction getPendingAction() {
            return pendingAction;
        }

        void setPendingAction(final PendingAction pending) {
            pendingAction = pending;
        }

    }

    private interface PendingAction {
    }

    /**
     * getId2 is the key used in pendingStates and by unmountDevice, and each partition supplies
     * the interface values checked by matchesPartition.
     */
    interface AttachedDevice {

        String getId2();

        int getPartitionCount();

        PartitionInfo getPartition(int i);

        UsbDevice getUsbDevice();

    }

    /**
     * True from the moment enqueue claims it for a tryMount call until that call fails or
     * finishTask clears it, so compareAndSet lets only one attempt start.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    private final DeviceEventSink callback;

    /**
     * Each queued item carries one callback.acquire, released by finishTask or by startNext when
     * tryMount refuses it.
     */
    private final Queue<Pair<PendingIntentCreator, AttachedDevice>> pendingQueue = new ConcurrentLinkedQueue<>();

    /**
     * putIfAbsent on this map is the guard against repeated requests. An entry is removed on every
     * failure path except a probe error that isExist, and by detachVolume.
     */
    private final ConcurrentHashMap<String, PendingState> pendingStates = new ConcurrentHashMap<>();

    AbstractMountManager(final DeviceEventSink callback) {
        this.callback = callback;
    }

    private static final class PendingAttachAction implements PendingAction {
    }

    interface StorageHandle {

        int getFlags();

        void close();

    }

    interface VolumeHandle {

        int getVolumeId();

        void close();

    }

    interface PartitionInfo {

        int getInterfaceClass();

        int getInterfaceSubclass();

        int getInterfaceProtocol();

    }

    private static final class PendingRemountAction implements PendingAction {
    }

    /**
     * Probes with the handle's flags and closes the handle before reporting. A non-null device is
     * reported as mounted even when the error is not ok, and its entry then stays with a null
     * action. With no device, a not-implemented error becomes invalidDevice and any other error is
     * passed on unchanged.
     */
    private void mountVolume(final String name, final StorageHandle handle) {
        final PendingState ps = new PendingState();
        if (null != pendingStates.putIfAbsent(name, ps)) {
            return;
        }
        final ProbeResult result = probeVolume(name, handle.getFlags());
        handle.close();
        if (result.getDevice() != null) {
            if (result.getError().isOk()) {
                ps.setPendingAction(new PendingAttachAction());
            }

            callback.onMounted(result.getDevice());
        } else {
            pendingStates.remove(name);
            final StorageError error = result.getError().isNotImplemented() ? StorageError.invalidDevice() : result.getError();

            callback.onMountFailed(null, null, error);
        }
    }

    /**
     * Requires, in order, a partition accepted by matchesPartition, isDeviceAvailable, and a
     * handle whose volume id goes to probeVolume. When the device is unavailable and tryAgain is
     * set, the request goes to enqueue. finishTask later calls back in with tryAgain false, so a
     * second failure is reported instead of queued again.
     */
    private void processDevice(final PendingIntentCreator intent, final AttachedDevice device, final boolean tryAgain) {

        final PendingState state = new PendingState();
        if (null != pendingStates.putIfAbsent(device.getId2(), state)) {
            return;
        }

        boolean knownPartition = false;
        final int partitionCount = device.getPartitionCount();
        for (int i = 0; i < partitionCount; ++i) {
            final PartitionInfo info = device.getPartition(i);
            // Passes each partition's interface class, subclass and protocol in that order; all
            // partitions are checked and one match suffices.
            knownPartition |= matchesPartition(info.getInterfaceClass(), info.getInterfaceSubclass(), info.getInterfaceProtocol());
        }

        if (knownPartition) {
            if (isDeviceAvailable(device)) {
                final VolumeHandle handle = openHandle(device);
                if (handle == null) {
                    pendingStates.remove(device.getId2());

                    callback.onMountFailed(null, device, StorageError.noPermission());
                } else {
                    final ProbeResult result = probeVolume(device.getId2(), handle.getVolumeId());
                    handle.close();
                    if (result.getError().isOk() && result.getDevice() != null) {
                        state.setPendingAction(new PendingRemountAction());
                        callback.onMounted(result.getDevice());
                    } else {
                        // An isExist error keeps the entry with a null action and reports nothing,
                        // so later requests for this id are ignored until detachVolume removes it.
                        if (!result.getError().isExist()) {
                            pendingStates.remove(device.getId2());

                            // A read error drops the entry silently so the device can be retried;
                            // other errors become invalidDevice when not implemented, otherwise
                            // unknown.
                            if (!result.getError().isReadError()) {
                                final StorageError error = result.getError().isNotImplemented() ? StorageError.invalidDevice() : StorageError.unknown();
                                callback.onMountFailed(result.getDevice(), device, error);
                            }
                        }
                    }
                }
            } else {
                pendingStates.remove(device.getId2());
                if (tryAgain) {
                    if (enqueue(new Pair<>(intent, device))) {
                        // released by finishTask when the queued attempt completes
                        callback.acquire();
                    } else {
                        // Reached when tryMount refused to start, so no acquire was taken.
                        callback.onMountFailed(null, device, StorageError.noPermission());
                    }
                } else {
                    callback.onMountFailed(null, device, StorageError.noPermission());
                }
            }
        } else {
            pendingStates.remove(device.getId2());

            callback.onMountFailed(null, device, StorageError.invalidDevice());
        }
    }

    abstract boolean tryMount(final PendingIntentCreator intent, final AttachedDevice device);

    abstract boolean isDeviceAvailable(final AttachedDevice device);

    abstract boolean matchesPartition(final int index, final int type, final int length);

    abstract VolumeList getAllVolumes();

    abstract VolumeList getVolumesByDevice(final String deviceId);

    abstract ProbeResult findVolume(final String id);

    /**
     * The second argument is the handle flags in mountVolume but a volume id in processDevice.
     */
    abstract ProbeResult probeVolume(final String name, final int flags);

    abstract Collection<AttachedDevice> getDevices();

    abstract VolumeHandle openHandle(final AttachedDevice device);

    abstract BytesResult openStorage(final String volumeId, final ListOptions options);


    /**
     * Clears the entry first so the key can be mounted again even when findVolume finds nothing;
     * onDetached is sent only for a found volume.
     */
    private void detachVolume(final String name) {
        pendingStates.remove(name);

        final StorageDevice volume = findVolume(name).getDevice();
        if (volume != null) {
            callback.onDetached(volume);
        }
    }

    final void mountAsync(final String id, final StorageHandle handle) {
        callback.acquire();
        try {
            if ((id == null) || (handle == null)) {
                callback.onMountFailed(null, null, StorageError.invalidArgument());
            } else {
                mountVolume(id, handle);
            }
        } finally {
            callback.release();
        }
    }

    final void unmountByName(final String volumeId) {
        callback.acquire();
        try {
            if (volumeId != null) {
                detachVolume(volumeId);
            }
        } finally {
            callback.release();
        }
    }

    /**
     * Ends an attempt started through tryMount. The release in finally balances the acquire taken
     * when the request was enqueued, and it runs even for a null device.
     */
    final void finishTask(final AttachedDevice device, final boolean tryAgain) {
        try {
            if (null != device) {
                if (tryAgain) {
                    processDevice(null, device, false);
                } else {
                    callback.onMountFailed(null, device, StorageError.noPermission());
                }
                busy.set(false);
                startNext();
            }
        } finally {
            callback.release();
        }
    }

    final void unmountDevice(final AttachedDevice device) {
        callback.acquire();
        try {
            if (device != null) {
                detachVolume(device.getId2());
            }
        } finally {
            callback.release();
        }
    }

    final void mountDevice(final PendingIntentCreator intent, final AttachedDevice device) {
        callback.acquire();
        try {
            if (device == null) {
                callback.onMountFailed(null, null, StorageError.invalidArgument());
            } else {
                processDevice(intent, device, true);
            }
        } finally {
            callback.release();
        }
    }


    // Starts the next queued item; one that fails to start is reported and released, and enqueue
    // has then already gone on to the items after it.
    private void startNext() {
        // poll returns null on an empty queue; enqueue then returns true, so next is not
        // dereferenced.
        Pair<PendingIntentCreator, AttachedDevice> next = pendingQueue.poll();
        if (!enqueue(next)) {
            callback.onMountFailed(null, next.second, StorageError.noPermission());
            callback.release();
        }
    }

    // Runs one mount attempt at a time; further requests wait in the queue.
    private boolean enqueue(final Pair<PendingIntentCreator, AttachedDevice> item) {
        // Returns true when there is nothing to run, when the item was queued, or when tryMount
        // started. It returns false only when tryMount refused, after busy is cleared and the
        // queue has moved on.
        if (item != null && item.second != null) {
            if (busy.compareAndSet(false, true)) {
                if (tryMount(item.first, item.second)) {
                    return true;
                }
                busy.set(false);
                startNext();
                return false;
            } else {
                pendingQueue.offer(item);

                // If the running attempt finished between the compareAndSet and the offer, nothing
                // else would start this item, so busy is checked again.
                if (!busy.get()) {
                    startNext();
                }
            }
        }

        return true;
    }

    /**
     * Detaches devices mounted through processDevice that getDevices no longer lists, and
     * processes every listed device not already mounted. The given device is processed even if
     * mounted, unless the first StorageBridge entry for its id matches it as tested below. For
     * example, if it is mounted as id A and still listed, A stays in removedDevices, so it is
     * detached and then mounted again.
     */
    final void refreshDevices(final PendingIntentCreator intent, AttachedDevice device) {
        callback.acquire();
        try {
            if (null != device) {
                final UsbDevice dev = device.getUsbDevice();
                if (dev != null) {
                    final VolumeList volumes = StorageBridge.getDevices(device.getId2());
                    final StorageDevice[] list = volumes.getDevices();
                    if (list != null && volumes.getDevices().length > 0) {
                        final StorageDevice myDevice = list[0];
                        // the same USB device is already known: handle it like any other device
                        if (null != myDevice &&
                                myDevice.isUsbDevice() &&
                                myDevice.getFreeSpace() == dev.getProductId() &&
                                myDevice.getTotalSpace() == dev.getVendorId()) {
                            device = null;
                        }
                    }
                }
            }

            final Map<String, AttachedDevice> newDevices = new HashMap<>();
            final Map<String, PendingState> removedDevices = new HashMap<>();

            for (final Map.Entry<String, PendingState> entry : pendingStates.entrySet()) {
                final PendingState state = entry.getValue();
                // Only PendingRemountAction entries are candidates, so volumes mounted through
                // mountVolume are never detached here.
                if (state != null && state.getPendingAction() instanceof PendingRemountAction) {
                    removedDevices.put(entry.getKey(), state);
                }
            }

            final Collection<AttachedDevice> foundDevices = getDevices();
            for (final AttachedDevice d : foundDevices) {
                if (device != null && device.getId2().equals(d.getId2())) {
                    newDevices.put(d.getId2(), d);
                } else if (null == removedDevices.remove(d.getId2())) {
                    newDevices.put(d.getId2(), d);
                }
            }

            for (final String u : removedDevices.keySet()) {
                detachVolume(u);
            }

            final Collection<AttachedDevice> dvv = newDevices.values();
            for (final AttachedDevice d : dvv) {
                // Devices that still hold an entry, such as one mounted through mountVolume or
                // waiting after an isExist error, return early at putIfAbsent.
                processDevice(intent, d, true);
            }
        } finally {
            callback.release();
        }
    }

    /**
     * A null argument gives an invalidArgument result without calling openStorage.
     */
    final BytesResult getStorage(final String volumeId, final ListOptions options) {
        if (volumeId != null && options != null) {
            return openStorage(volumeId, options);
        }

        return new BytesResult(StorageError.invalidArgument(), null);
    }

    final VolumeList getVolumesFor(final String deviceId) {
        if (null != deviceId) {
            return getVolumesByDevice(deviceId);
        }
        return new VolumeList(StorageError.invalidArgument(), null);
    }

    /**
     * UNKNOWN_DEVICE returns getAllVolumes unfiltered. A null or empty list is returned as is;
     * otherwise the full list's error is kept alongside the filtered array.
     */
    final VolumeList getVolumesByType(int type) {
        final StorageDevice.DeviceType wanted = StorageDevice.DeviceType.fromInt(type);
        if (StorageDevice.DeviceType.UNKNOWN_DEVICE == wanted) {
            return getAllVolumes();
        }

        final VolumeList volumes = getAllVolumes();
        final StorageDevice[] list = volumes.getDevices();

        if (list != null && list.length > 0) {
            final List<StorageDevice> result = new ArrayList<>(list.length);

            for (final StorageDevice device : list) {
                boolean needAdd = true;
                // Only USB_DEVICE and FILE_DEVICE filter; any other wanted type keeps every
                // device.
                switch (wanted) {
                    case USB_DEVICE:
                        needAdd = device.isUsbDevice();
                        break;
                    case FILE_DEVICE:
                        needAdd = device.isFileDevice();
                        break;
                }
                if (needAdd) {
                    result.add(device);
                }
            }
            return new VolumeList(volumes.getError(), result.toArray(new StorageDevice[0]));
        }
        return volumes;
    }

}
