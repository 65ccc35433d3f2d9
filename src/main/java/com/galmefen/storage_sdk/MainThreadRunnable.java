/*
 * Wraps one call to MainThreadCall.runAndSignal so it can be posted to the main thread. The call,
 * lock, reference and condition are passed on unchanged, and the runnable adds no locking or
 * signalling of its own.
 */
package com.galmefen.storage_sdk;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runnable posted to the main thread by MainThreadCall; passes its fields to runAndSignal.
 */
final class MainThreadRunnable implements Runnable {
    final UsbDeviceProvider.MainThreadCall call;
    final ReentrantLock lock;
    final AtomicReference reference;
    final Condition cond;

    MainThreadRunnable(UsbDeviceProvider.MainThreadCall call, ReentrantLock lock, AtomicReference reference, Condition cond) {
        this.call = call;
        this.lock = lock;
        this.reference = reference;
        this.cond = cond;
    }

    @Override
    public void run() {
        UsbDeviceProvider.MainThreadCall.runAndSignal(call, lock, reference, cond);
    }
}
