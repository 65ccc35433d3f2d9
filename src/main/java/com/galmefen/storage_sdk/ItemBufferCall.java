/*
 * Callable that holds a WriteFileChannel, a name and a buffer and, only when call() runs, performs
 * WriteFileChannel.invokeWrite with them, returning that method's result unchanged so the write
 * can go to an executor.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class ItemBufferCall implements Callable
{
    public final WriteFileChannel owner;
    public final String name;
    public final ByteBuffer buffer;

    public ItemBufferCall(WriteFileChannel writeFileChannel, String str, ByteBuffer byteBuffer) {
        this.owner = writeFileChannel;
        this.name = str;
        this.buffer = byteBuffer;
    }

    @Override
    public final Object call() {
        return WriteFileChannel.invokeWrite(this.owner, this.name, this.buffer);
    }
}
