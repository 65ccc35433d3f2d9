/*
 * Adapts one CapacityReadTask chunk read to Callable, holding the task, the source path and the
 * buffer to fill until a FutureTask runs it.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class CapacityReadCallable implements Callable {
    public final ByteBuffer buffer;
    public final StoragePath entry;
    public final CapacityReadTask reader;

    public CapacityReadCallable(CapacityReadTask capacityReadTask, StoragePath storagePath, ByteBuffer byteBuffer) {
        this.reader = capacityReadTask;
        this.entry = storagePath;
        this.buffer = byteBuffer;
    }

    @Override
    public final Object call() {
        // Exceptions from the read leave call unwrapped, and FutureTask then reports them from
        // get.
        return CapacityReadTask.callRead(this.reader, this.entry, this.buffer);
    }
}
