/*
 * Adapts one seek-read chunk to Callable so it can be submitted to an executor; call passes the
 * reader, entry and buffer to the static SeekReadTask.callRead and returns its byte count.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

/**
 * Callable that runs one SeekReadTask chunk on the given buffer and returns the bytes read.
 */
public final class SeekReadCallable implements Callable<Integer> {
    public final ByteBuffer buffer;
    public final StoragePath entry;
    public final SeekReadTask reader;

    public SeekReadCallable(SeekReadTask seekReadTask, StoragePath storagePath, ByteBuffer byteBuffer) {
        this.reader = seekReadTask;
        this.entry = storagePath;
        this.buffer = byteBuffer;
    }

    @Override
    public final Integer call() {
        return SeekReadTask.callRead(this.reader, this.entry, this.buffer);
    }
}
