/*
 * Serves as the output IoStage of a copy, writing each buffer into a storage path through
 * StorageBridge.writeBuffer. Every write starts at the running offset, which advances by the count
 * written only on success, so submitted tasks must run in order to produce a contiguous file;
 * close calls closeFile on the path.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

class ChunkReader implements PipelineExecutor.IoStage {

    final StoragePath storagePath;
    // current write position in the target file
    private final long[] offset;

    ChunkReader(StorageBinder binder, StoragePath storagePath) {
        this.storagePath = storagePath;
        offset = new long[1];
    }

    public static Integer readAsync(ChunkReader reader, StoragePath storagePath, ByteBuffer buffer) {
        try {
            return reader.readBlocking(storagePath, buffer);
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    private Integer readBlocking(StoragePath storagePath, ByteBuffer buffer) throws Exception {
        // Writes bytes 0 to limit of the buffer regardless of its position; for example, writes of
        // 4096 then 100 bytes leave the offset at 4196, while a failed write returns -1 and keeps
        // the offset.
        DataResult result = StorageBridge.writeBuffer(storagePath.getPath(), offset[0], buffer, 0, buffer.limit());
        if (result.getError().isOk()) {
            offset[0] += result.getCount();
            return result.getCount();
        }
        return -1;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public FutureTask<Integer> submit(ByteBuffer buffer) {
        StoragePath sp = storagePath;
        WriteTask task = new WriteTask(this, sp, buffer);
        return new FutureTask<>(task);
    }

    @Override
    public void close() {
        // Calls closeFile on the target path and ignores its result.
        StorageBridge.closeFile(storagePath.getPath());
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
