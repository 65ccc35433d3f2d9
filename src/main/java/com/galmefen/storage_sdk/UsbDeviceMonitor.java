/*
 * Collects device callbacks into three lists, each guarded by its own lock: devices from
 * onMounted, devices from onDetached, and failed-mount events. Callers bracket work with acquire()
 * and release(); each release queues a DeviceTypeRes on the executor, and processEvents, reached
 * through flush, decrements the pending count. Only the call that brings the count to zero builds
 * one BatchResult from all three lists and empties them. Subclasses then get onBatchReady when any
 * device was listed, followed by onBatchProcessed with the batch.
 */
package com.galmefen.storage_sdk;

import android.hardware.usb.UsbDevice;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

abstract class UsbDeviceMonitor implements DeviceEventSink {
    /**
     * Filled by onMounted since the last batch; guarded by attachedLock.
     */
    private final LinkedList<StorageDevice> attachedDevices = new LinkedList<>();
    private final ReentrantLock attachedLock = new ReentrantLock();
    /**
     * Filled by onDetached since the last batch; guarded by readyLock.
     */
    private final LinkedList<StorageDevice> readyDevices = new LinkedList<>();
    private final ReentrantLock readyLock = new ReentrantLock();
    /**
     * Failed-mount events since the last batch; guarded by eventsLock.
     */
    private final LinkedList<UsbEvent> usbEvents = new LinkedList<>();
    private final ReentrantLock eventsLock = new ReentrantLock();
    /**
     * With an unbounded queue the pool never grows past its one core thread, so queued tasks run
     * one at a time in submission order.
     */
    private final Executor executor = new ThreadPoolExecutor(1, 2, 5, TimeUnit.SECONDS, new LinkedBlockingQueue());
    /**
     * Raised by acquire and lowered once per processEvents; a batch is built only when it drops to
     * zero.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    abstract void onBatchProcessed(BatchResult batchResult);

    abstract void onBatchReady();

    public static void flush(UsbDeviceMonitor usbDeviceMonitor) {
        usbDeviceMonitor.processEvents();
    }

    private void processEvents() {
        // The last outstanding release waits briefly, so an acquire arriving within 40 ms keeps
        // the count above zero and leaves the flush to the later release.
        if (1 == this.pendingCount.get()) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException unused) {
            }
        }
        // Any run that leaves the count above zero does nothing and keeps the lists for a later
        // run.
        if (this.pendingCount.decrementAndGet() == 0) {
            UsbEvent[] usbEventArr = new UsbEvent[0];
            StorageDevice[] storageDeviceArr = new StorageDevice[0];
            // Locks are always taken attached, ready, events and released in reverse; code that
            // needs more than one should keep this order.
            this.attachedLock.lock();
            this.readyLock.lock();
            this.eventsLock.lock();
            BatchResult batchResult;
            boolean hasDevices;
            try {
                // Drop USB events whose device is among the attached or ready devices of this batch
                LinkedList<UsbEvent> linkedList = new LinkedList<>();
                eventLoop:
                for (UsbEvent next : this.usbEvents) {
                    // Events without a UsbDevice are never dropped, and a match compares the USB
                    // device name with StorageDevice.getPath().
                    UsbDevice usbDevice = next.getUsbDevice();
                    if (usbDevice != null) {
                        String deviceName = usbDevice.getDeviceName();
                        Iterator<StorageDevice> it2 = this.attachedDevices.iterator();
                        while (it2.hasNext()) {
                            if (deviceName.equals(it2.next().getPath())) {
                                linkedList.push(next);
                                continue eventLoop;
                            }
                        }
                        Iterator<StorageDevice> it3 = this.readyDevices.iterator();
                        while (it3.hasNext()) {
                            if (deviceName.equals(it3.next().getPath())) {
                                linkedList.push(next);
                                break;
                            }
                        }
                    }
                }
                // Removal happens after the scan because removing from usbEvents inside its
                // for-each would throw ConcurrentModificationException.
                for (UsbEvent usbEvent : linkedList) {
                    this.usbEvents.remove(usbEvent);
                }
                batchResult = new BatchResult(this.attachedDevices.toArray(storageDeviceArr), this.readyDevices.toArray(storageDeviceArr), this.usbEvents.toArray(usbEventArr));
                // Computed before the lists are cleared, since clearing would make both empty.
                hasDevices = !this.attachedDevices.isEmpty() || !this.readyDevices.isEmpty();
                this.attachedDevices.clear();
                this.readyDevices.clear();
                this.usbEvents.clear();
            } finally {
                this.eventsLock.unlock();
                this.readyLock.unlock();
                this.attachedLock.unlock();
            }
            // Both callbacks run after all locks are released, so work they start that reaches
            // onMounted, onDetached or onMountFailed does not wait on this flush.
            if (hasDevices) {
                onBatchReady();
            }
            onBatchProcessed(batchResult);
        }
    }

    @Override // com.galmefen.storage_sdk.DeviceEventSink
    public final void acquire() {
        this.pendingCount.getAndIncrement();
    }

    @Override // com.galmefen.storage_sdk.DeviceEventSink
    public final void release() {
        // Does not lower the count itself; the decrement happens later in processEvents on the
        // executor thread.
        this.executor.execute(new DeviceTypeRes(this));
    }

    @Override // com.galmefen.storage_sdk.DeviceEventSink
    public final void onMountFailed(StorageDevice storageDevice, AbstractMountManager.AttachedDevice storageDevice2, StorageError storageError) {
        UsbDevice usbDevice = null;
        this.eventsLock.lock();
        try {
            LinkedList<UsbEvent> linkedList = this.usbEvents;
            if (storageDevice2 != null) {
                usbDevice = storageDevice2.getUsbDevice();
            }
            linkedList.add(new UsbEvent(storageDevice, storageError, usbDevice));
        } finally {
            this.eventsLock.unlock();
        }
    }

    @Override // com.galmefen.storage_sdk.DeviceEventSink
    public final void onMounted(StorageDevice storageDevice) {
        this.attachedLock.lock();
        try {
            this.attachedDevices.add(storageDevice);
        } finally {
            this.attachedLock.unlock();
        }
    }

    @Override // com.galmefen.storage_sdk.DeviceEventSink
    public final void onDetached(StorageDevice storageDevice) {
        this.readyLock.lock();
        try {
            this.readyDevices.add(storageDevice);
        } finally {
            this.readyLock.unlock();
        }
    }
}
