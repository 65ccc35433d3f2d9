/*
 * A Callable that passes its StorageWriter and ByteBuffer to ProviderReader.readAsync and returns
 * that call's result.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class ProcessBufferCallable implements Callable {
    public final StorageWriter writer;
    public final ByteBuffer readBuffer;

    public ProcessBufferCallable(StorageWriter writer, ByteBuffer readBuffer) {
        this.writer = writer;
        this.readBuffer = readBuffer;
    }

    @Override
    public final Object call() {
        return ProviderReader.readAsync(writer, readBuffer);
    }
}
