/*
 * Callable that holds a WriteStreamChannel, a name and a buffer and, only when call() runs,
 * performs WriteStreamChannel.invokeWrite with them, returning that method's result unchanged so
 * the write can be submitted to an executor.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class FileBufferCall implements Callable
{
    public final WriteStreamChannel owner;
    public final String name;
    public final ByteBuffer buffer;

    public FileBufferCall(WriteStreamChannel writeStreamChannel, String str, ByteBuffer byteBuffer) {
        this.owner = writeStreamChannel;
        this.name = str;
        this.buffer = byteBuffer;
    }

    @Override
    public final Object call() {
        return WriteStreamChannel.invokeWrite(this.owner, this.name, this.buffer);
    }
}
