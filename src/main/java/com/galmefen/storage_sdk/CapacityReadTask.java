/*
 * Pipeline stage that reads a source path chunk by chunk through StorageBridge, each chunk
 * starting where the last one ended. submit wraps one chunk in a FutureTask, and close does
 * nothing.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

class CapacityReadTask implements PipelineExecutor.IoStage {
    final StoragePath path;
    /**
     * Running read offset in bytes, starting at 0. Calls must run one at a time so each reads the
     * offset the previous one left.
     */
    private final long[] offsetHolder = new long[1];

    CapacityReadTask(BaseFileOperations baseFileOperations, StoragePath storagePath) {
        this.path = storagePath;
    }

    public static Integer callRead(CapacityReadTask task, StoragePath storagePath, ByteBuffer byteBuffer) {
        try {
            return task.readChunk(storagePath, byteBuffer);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private Integer readChunk(StoragePath storagePath, ByteBuffer byteBuffer) throws Exception {
        // Reads up to the buffer's capacity into index 0 onward, whatever its current position.
        DataResult readBuffer = StorageBridge.readBuffer(storagePath.getPath(), this.offsetHolder[0], byteBuffer, 0, byteBuffer.capacity());
        if (!readBuffer.getError().isOk()) {
            // On error the offset stays put and -1 is returned.
            return -1;
        }
        int intValue = readBuffer.getCount();
        // Position marks the filled end. Example: with capacity 8192 and 8192 bytes read, position
        // becomes 8192 and the next call reads from offset 8192.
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
        return new FutureTask<>(new CapacityReadCallable(this, this.path, byteBuffer));
    }

    @Override
    public void close() {
    }

    // Rethrows any throwable without it being declared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
