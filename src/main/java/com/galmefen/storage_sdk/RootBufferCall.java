/*
 * Callable that holds a ReadFileChannel, a name and a buffer and, only when call() runs, performs
 * ReadFileChannel.invokeRead with them, returning that method's result unchanged so the read can
 * go to an executor.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class RootBufferCall implements Callable
{
    public final ReadFileChannel owner;
    public final String name;
    public final ByteBuffer buffer;

    public RootBufferCall(ReadFileChannel readFileChannel, String str, ByteBuffer byteBuffer) {
        this.owner = readFileChannel;
        this.name = str;
        this.buffer = byteBuffer;
    }

    @Override
    public final Object call() {
        return ReadFileChannel.invokeRead(this.owner, this.name, this.buffer);
    }
}
