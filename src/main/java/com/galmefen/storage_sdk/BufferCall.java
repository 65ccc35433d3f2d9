/*
 * Callable that holds a ParcelWriteChannel and a buffer and, only when call() runs, performs
 * ParcelWriteChannel.invokeWrite on them, returning that method's result unchanged.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class BufferCall implements Callable
{
    public final ParcelWriteChannel owner;
    public final ByteBuffer buffer;

    public BufferCall(ParcelWriteChannel parcelWriteChannel, ByteBuffer byteBuffer) {
        this.owner = parcelWriteChannel;
        this.buffer = byteBuffer;
    }

    @Override
    public final Object call() {
        return ParcelWriteChannel.invokeWrite(this.owner, this.buffer);
    }
}
