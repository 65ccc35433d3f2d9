/*
 * Immutable holder of the one StoragePath that is passed along when a document is opened; its
 * string form is the path's own string.
 */
package com.galmefen.storage_sdk;

/**
 * An open document of the documents provider: the storage path of its file on the drive.
 */
final class StorageHandle {
    private final StoragePath path;

    StorageHandle(StoragePath path) {
        this.path = path;
    }

    StoragePath getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path.getPath();
    }
}
