/*
 * Callable that holds a ParcelReadChannel and a buffer and, only when call() runs, performs
 * ParcelReadChannel.invokeRead on them, returning that method's result unchanged.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class StreamBufferCall implements Callable
{
    public final ParcelReadChannel owner;
    public final ByteBuffer buffer;

    public StreamBufferCall(ParcelReadChannel parcelReadChannel, ByteBuffer byteBuffer) {
        this.owner = parcelReadChannel;
        this.buffer = byteBuffer;
    }

    @Override
    public final Object call() {
        return ParcelReadChannel.invokeRead(this.owner, this.buffer);
    }
}
