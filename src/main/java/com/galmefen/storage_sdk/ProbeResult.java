/*
 * Immutable pair of a StorageError and a StorageDevice; the one-argument constructor leaves the
 * device null, so a result built from an error alone has no device.
 */
package com.galmefen.storage_sdk;

/**
 * Status and device of an attach (op 3) or a detach (op 6).
 */
final class ProbeResult {
    private final StorageError error;
    private final StorageDevice device;

    ProbeResult(StorageError error, StorageDevice device) {
        this.error = error;
        this.device = device;
    }

    ProbeResult(StorageError error) {
        this(error, null);
    }

    StorageError getError() {
        return error;
    }

    StorageDevice getDevice() {
        return device;
    }
}
