/*
 * Adapts a remote StorageReader into a pipeline IoStage. submit wraps each buffer in an unstarted
 * FutureTask around a ReadBufferCallable, readAsync does one blocking readBytes into the buffer,
 * and close releases the remote reader, ignoring a RemoteException.
 */
package com.galmefen.storage_sdk;

import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

class CallbackReader implements PipelineExecutor.IoStage {

    final StorageReader reader;

    CallbackReader(StorageBinder binder, StorageReader reader) {
        this.reader = reader;
    }

    public static Integer readAsync(StorageReader reader, ByteBuffer buffer) {
        try {
            return readBlocking(reader, buffer);
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    private static Integer readBlocking(StorageReader reader, ByteBuffer buffer) throws Exception {
        try {
            // Reads into the backing array up to its full capacity, ignoring position and limit,
            // so the buffer must be array-backed; a RemoteException yields -1.
            return reader.readBytes(buffer.array(), buffer.capacity());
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
        StorageReader sr = reader;
        ReadBufferCallable task = new ReadBufferCallable(sr, buffer);
        return new FutureTask<>(task);
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (RemoteException x) {
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
