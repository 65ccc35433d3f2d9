/*
 * Callers pair each acquire with exactly one release; an unmatched acquire keeps every later event
 * from being handed on.
 */
package com.galmefen.storage_sdk;

/**
 * Receives the mount manager's device events. acquire begins a batch and release ends it; the
 * events in between are handed on together once every begun batch has ended.
 */
interface DeviceEventSink {
    void acquire();

    void release();

    void onMounted(StorageDevice device);

    void onDetached(StorageDevice device);

    void onMountFailed(StorageDevice device, AbstractMountManager.AttachedDevice attachedDevice, StorageError error);
}
