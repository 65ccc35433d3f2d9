/*
 * Pipeline stage that reads a source path in consecutive chunks through StorageBridge.readBuffer.
 * Each FutureTask from submit reads one chunk and moves a shared offset forward, and close does
 * nothing.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

class SeekReadTask implements PipelineExecutor.IoStage {
    final StoragePath path;
    /**
     * Running read offset, starting at 0. Chunks must run one after another so each reads where
     * the last stopped.
     */
    private final long[] offsetHolder = new long[1];

    SeekReadTask(BaseFileOperations baseFileOperations, StoragePath storagePath) {
        this.path = storagePath;
    }

    public static Integer callRead(SeekReadTask task, StoragePath storagePath, ByteBuffer byteBuffer) {
        try {
            return task.readChunk(storagePath, byteBuffer);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private Integer readChunk(StoragePath storagePath, ByteBuffer byteBuffer) throws Exception {
        // Fills the buffer from index 0 up to its capacity, whatever its current position.
        DataResult readBuffer = StorageBridge.readBuffer(storagePath.getPath(), this.offsetHolder[0], byteBuffer, 0, byteBuffer.capacity());
        if (!readBuffer.getError().isOk()) {
            // A failed read returns -1 and leaves the offset where it was.
            return -1;
        }
        int intValue = readBuffer.getCount();
        // Example: a read of 1000 bytes leaves position at 1000 and moves the offset from 0 to
        // 1000.
        byteBuffer.position(intValue);
        long[] offsets = this.offsetHolder;
        offsets[0] = offsets[0] + ((long) intValue);
        return Integer.valueOf(intValue);
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public FutureTask<Integer> submit(ByteBuffer byteBuffer) {
        return new FutureTask<>(new SeekReadCallable(this, this.path, byteBuffer));
    }

    @Override
    public void close() {
    }

    // Rethrows any throwable without it being declared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
