/*
 * Wraps one call to UsbDeviceProvider.loadDeviceLocked so it can be handed to the blocking
 * executor. The lock, result array, path, flags and condition are passed on unchanged and in that
 * order, and the runnable takes no lock itself.
 */
package com.galmefen.storage_sdk;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runnable for the blocking executor; passes its fields to UsbDeviceProvider.loadDeviceLocked.
 */
final class LoadDeviceRunnable implements Runnable {
    final ReentrantLock lock;
    final ProbeResult[] result;
    final String path;
    final int flags;
    final Condition cond;

    LoadDeviceRunnable(ReentrantLock lock, ProbeResult[] result, String path, int flags, Condition cond) {
        this.lock = lock;
        this.result = result;
        this.path = path;
        this.flags = flags;
        this.cond = cond;
    }

    @Override
    public void run() {
        UsbDeviceProvider.loadDeviceLocked(lock, result, path, flags, cond);
    }
}
