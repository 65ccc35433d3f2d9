/*
 * A Callable that passes its StorageReader and ByteBuffer to CallbackReader.readAsync and returns
 * that call's result.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class ReadBufferCallable implements Callable {
    public final StorageReader reader;
    public final ByteBuffer readBuffer;

    public ReadBufferCallable(StorageReader reader, ByteBuffer readBuffer) {
        this.reader = reader;
        this.readBuffer = readBuffer;
    }

    @Override
    public final Object call() {
        return CallbackReader.readAsync(reader, readBuffer);
    }
}
