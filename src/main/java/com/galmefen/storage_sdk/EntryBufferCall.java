/*
 * Callable that holds a ReadStreamChannel, a name and a buffer and, only when call() runs,
 * performs ReadStreamChannel.invokeRead with them, returning that method's result unchanged so the
 * read can be submitted to an executor.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class EntryBufferCall implements Callable
{
    public final ReadStreamChannel owner;
    public final String name;
    public final ByteBuffer buffer;

    public EntryBufferCall(ReadStreamChannel readStreamChannel, String str, ByteBuffer byteBuffer) {
        this.owner = readStreamChannel;
        this.name = str;
        this.buffer = byteBuffer;
    }

    @Override
    public final Object call() {
        return ReadStreamChannel.invokeRead(this.owner, this.name, this.buffer);
    }
}
