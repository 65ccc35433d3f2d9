/*
 * Adapts a count callback by calling StorageTasks.WriteTask.onWriteResult with the owning task and
 * the fixed index it was created with.
 */
package com.galmefen.storage_sdk;

public final class ProgressForwarder implements StorageOperations.CountCallback {
    public final StorageTasks.WriteTask owner;
    public final int index;

    public ProgressForwarder(StorageTasks.WriteTask owner, int i) {
        this.owner = owner;
        this.index = i;
    }

    @Override
    public final void onResult(StorageError storageError, int i) {
        StorageTasks.WriteTask.onWriteResult(this.owner, this.index, storageError, i);
    }
}
