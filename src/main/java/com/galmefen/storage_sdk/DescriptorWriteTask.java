/*
 * Pipeline stage that writes chunks into a ParcelFileDescriptor through the channel of an
 * auto-closing output stream, so each write continues at the channel's current position. submit
 * wraps a single write in a FutureTask, and close releases the channel and the stream.
 */
package com.galmefen.storage_sdk;

import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.FutureTask;

class DescriptorWriteTask implements PipelineExecutor.IoStage {
    private final FileChannel channel;
    final ParcelFileDescriptor descriptor;
    private final FileOutputStream stream;

    DescriptorWriteTask(BaseFileOperations baseFileOperations, ParcelFileDescriptor parcelFileDescriptor) {
        this.descriptor = parcelFileDescriptor;
        // AutoCloseOutputStream closes the descriptor when the stream is closed, so this task owns
        // the descriptor from here on.
        this.stream = new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor);
        this.channel = this.stream.getChannel();
    }

    public static Integer callWrite(DescriptorWriteTask task, ByteBuffer byteBuffer) {
        try {
            return task.writeChunk(byteBuffer);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private Integer writeChunk(ByteBuffer byteBuffer) throws Exception {
        try {
            // Writes from the buffer's position up to its limit and advances the position by the
            // count written.
            int write = this.channel.write(byteBuffer);
            if (-1 == write) {
                // A -1 from the channel is reported as 0 bytes written.
                return 0;
            }
            return Integer.valueOf(write);
        } catch (IOException ignored) {
            // An IOException is turned into -1 rather than thrown.
            return -1;
        }
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public FutureTask<Integer> submit(ByteBuffer byteBuffer) {
        return new FutureTask<>(new DescriptorWriteCallable(this, byteBuffer));
    }

    @Override
    public void close() {
        try {
            this.channel.close();
        } catch (IOException ignored) {
        }
        // Each close has its own try, so a failure closing the channel still lets the stream, and
        // with it the descriptor, be closed.
        try {
            this.stream.close();
        } catch (IOException ignored) {
        }
    }

    // Rethrows any throwable without it being declared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
