/*
 * Wraps a FileDescriptorReader and a ByteBuffer as a Callable, so an executor can run the static
 * FileDescriptorReader.readAsync on them and hand back its Integer result, which may be null.
 */
package com.galmefen.storage_sdk;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class ByteBufferTask implements Callable<Integer>
{

    public final FileDescriptorReader reader;
    public final ByteBuffer buffer;

    public ByteBufferTask(FileDescriptorReader reader, ByteBuffer buffer)
    {
        this.reader = reader;
        this.buffer = buffer;
    }

    @Override
    @Nullable
    public final Integer call()
    {
        return FileDescriptorReader.readAsync(reader, buffer);
    }
}
