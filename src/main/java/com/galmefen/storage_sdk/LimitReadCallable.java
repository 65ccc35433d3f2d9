/*
 * Adapts one LimitReadTask chunk transfer to Callable, holding the task, the target path and the
 * buffer until a FutureTask runs it.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class LimitReadCallable implements Callable {
    public final ByteBuffer buffer;
    public final StoragePath entry;
    public final LimitReadTask reader;

    public LimitReadCallable(LimitReadTask limitReadTask, StoragePath storagePath, ByteBuffer byteBuffer) {
        this.reader = limitReadTask;
        this.entry = storagePath;
        this.buffer = byteBuffer;
    }

    @Override
    public final Object call() {
        // Exceptions from the transfer leave call unwrapped for FutureTask to report.
        return LimitReadTask.callRead(this.reader, this.entry, this.buffer);
    }
}
