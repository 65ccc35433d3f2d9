/*
 * Adapts a remote StorageWriter into a pipeline IoStage that pushes each buffer to the client.
 * submit wraps a buffer in an unstarted FutureTask around a ProcessBufferCallable, readAsync sends
 * it in one blocking writeBytes call, and close closes the remote writer, ignoring a
 * RemoteException.
 */
package com.galmefen.storage_sdk;

import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

class ProviderReader implements PipelineExecutor.IoStage {

    final StorageWriter writer;

    ProviderReader(StorageBinder binder, StorageWriter writer) {
        this.writer = writer;
    }

    public static Integer readAsync(StorageWriter writer, ByteBuffer buffer) {
        try {
            return readBlocking(writer, buffer);
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    private static Integer readBlocking(StorageWriter writer, ByteBuffer buffer) throws Exception {
        try {
            // Sends the whole backing array up to capacity, not just position to limit, so the
            // buffer must be array-backed; a RemoteException returns -1.
            return writer.writeBytes(buffer.array(), buffer.capacity());
        } catch (RemoteException x) {
        }
        return -1;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public FutureTask<Integer> submit(ByteBuffer buffer) {
        StorageWriter sw = writer;
        ProcessBufferCallable task = new ProcessBufferCallable(sw, buffer);
        return new FutureTask<>(task);
    }

    @Override
    public void close() {
        try {
            writer.close();
        } catch (RemoteException x) {
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
