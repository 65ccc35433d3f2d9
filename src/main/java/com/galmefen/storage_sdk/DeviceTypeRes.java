/*
 * Lets the monitor's flush run on an executor thread instead of the caller's; run does nothing
 * else.
 */
package com.galmefen.storage_sdk;

/**
 * Runnable for the monitor's executor; runs UsbDeviceMonitor.flush.
 */
final class DeviceTypeRes implements Runnable {
    final UsbDeviceMonitor monitor;

    DeviceTypeRes(UsbDeviceMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        UsbDeviceMonitor.flush(monitor);
    }
}
