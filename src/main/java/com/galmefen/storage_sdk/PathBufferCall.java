/*
 * Callable that holds a CopyWriteChannel, a StoragePath and a buffer and, only when call() runs,
 * performs CopyWriteChannel.invokeWrite with them, returning that method's result unchanged so the
 * write can go to an executor.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class PathBufferCall implements Callable
{
    public final CopyWriteChannel owner;
    public final StoragePath path;
    public final ByteBuffer buffer;

    public PathBufferCall(CopyWriteChannel copyWriteChannel, StoragePath storagePath, ByteBuffer byteBuffer) {
        this.owner = copyWriteChannel;
        this.path = storagePath;
        this.buffer = byteBuffer;
    }

    @Override
    public final Object call() {
        return CopyWriteChannel.invokeWrite(this.owner, this.path, this.buffer);
    }
}
