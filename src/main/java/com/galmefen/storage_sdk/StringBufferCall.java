/*
 * Callable that holds a CopyReadChannel, a name and a buffer and, only when call() runs, performs
 * CopyReadChannel.invokeRead with them, returning that method's result unchanged so the read can
 * go to an executor.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class StringBufferCall implements Callable
{
    public final CopyReadChannel owner;
    public final String name;
    public final ByteBuffer buffer;

    public StringBufferCall(CopyReadChannel readChannel, String name, ByteBuffer buffer) {
        this.owner = readChannel;
        this.name = name;
        this.buffer = buffer;
    }

    @Override
    public final Object call() {
        return CopyReadChannel.invokeRead(this.owner, this.name, this.buffer);
    }
}
