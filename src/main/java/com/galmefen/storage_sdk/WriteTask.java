/*
 * Wraps a ChunkReader, a StoragePath and a ByteBuffer as a Callable, so an executor can run the
 * static ChunkReader.readAsync on them and return its possibly null Integer result.
 */
package com.galmefen.storage_sdk;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class WriteTask implements Callable<Integer>
{
    public final ChunkReader reader;
    public final StoragePath handle;
    public final ByteBuffer buffer;

    public WriteTask(ChunkReader reader, StoragePath handle, ByteBuffer buffer)
    {
        this.reader = reader;
        this.handle = handle;
        this.buffer = buffer;
    }

    @Override
    @Nullable
    public final Integer call()
    {
        return ChunkReader.readAsync(reader, handle, buffer);
    }
}
