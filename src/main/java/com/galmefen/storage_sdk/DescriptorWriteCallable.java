/*
 * Adapts one DescriptorWriteTask write to Callable, holding the task and the buffer to write until
 * a FutureTask runs it.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class DescriptorWriteCallable implements Callable {
    public final ByteBuffer buffer;
    public final DescriptorWriteTask writer;

    public DescriptorWriteCallable(DescriptorWriteTask descriptorWriteTask, ByteBuffer byteBuffer) {
        this.writer = descriptorWriteTask;
        this.buffer = byteBuffer;
    }

    @Override
    public final Object call() {
        // Any exception from the write leaves call unwrapped for FutureTask to report.
        return DescriptorWriteTask.callWrite(this.writer, this.buffer);
    }
}
