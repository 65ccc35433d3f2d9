/*
 * Turns a client ParcelFileDescriptor into the input IoStage of a copy, reading through the
 * FileChannel of an AutoCloseInputStream. submit wraps each buffer in an unstarted FutureTask
 * around a ByteBufferTask, and readAsync performs one blocking channel read, which advances the
 * channel position so successive reads continue where the last one stopped.
 */
package com.galmefen.storage_sdk;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.FutureTask;

class FileDescriptorReader implements PipelineExecutor.IoStage {

    final ParcelFileDescriptor descriptor;
    private final FileInputStream stream;
    private final FileChannel channel;

    FileDescriptorReader(StorageBinder binder, ParcelFileDescriptor descriptor) {
        this.descriptor = descriptor;
        // AutoCloseInputStream closes the descriptor when the stream is closed, so close releases
        // the descriptor too.
        stream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        channel = stream.getChannel();
    }

    public static Integer readAsync(FileDescriptorReader reader, ByteBuffer buffer) {
        try {
            return reader.readBlocking(buffer);
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    private Integer readBlocking(ByteBuffer buffer) throws Exception {
        try {
            int size = channel.read(buffer);
            // end of stream is reported as 0 bytes, read errors as -1
            return (-1 != size) ? size : 0;
        } catch (IOException x) {
        }
        return -1;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public FutureTask<Integer> submit(ByteBuffer buffer) {
        ByteBufferTask task = new ByteBufferTask(this, buffer);
        return new FutureTask<>(task);
    }

    @Override
    public void close() {
        // Each close is guarded separately so a failure on the channel still lets the stream and
        // its descriptor close.
        try {
            channel.close();
        } catch (IOException x) {
        }
        try {
            stream.close();
        } catch (IOException x) {
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
