/*
 * Pipeline stage that writes buffer chunks to a path through StorageBridge.writeBuffer, each at
 * the offset where the previous chunk ended. submit wraps one chunk in a FutureTask.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

class LimitReadTask implements PipelineExecutor.IoStage {
    final StoragePath path;
    /**
     * Running write offset in bytes, starting at 0. Chunks must run one at a time so each sees the
     * previous advance.
     */
    private final long[] offsetHolder = new long[1];

    LimitReadTask(BaseFileOperations baseFileOperations, StoragePath storagePath) {
        this.path = storagePath;
    }

    public static Integer callRead(LimitReadTask task, StoragePath storagePath, ByteBuffer byteBuffer) {
        try {
            return task.readChunk(storagePath, byteBuffer);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private Integer readChunk(StoragePath storagePath, ByteBuffer byteBuffer) throws Exception {
        // Writes the bytes from index 0 to the limit, ignoring position, and leaves the position
        // unchanged.
        DataResult writeBuffer = StorageBridge.writeBuffer(storagePath.getPath(), this.offsetHolder[0], byteBuffer, 0, byteBuffer.limit());
        if (!writeBuffer.getError().isOk()) {
            // On error the offset is not advanced and -1 is returned.
            return -1;
        }
        int intValue = writeBuffer.getCount();
        long[] offsets = this.offsetHolder;
        // Example: two chunks of 4096 bytes are written at offsets 0 and 4096, leaving the offset
        // at 8192.
        offsets[0] = offsets[0] + ((long) intValue);
        return Integer.valueOf(intValue);
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public FutureTask<Integer> submit(ByteBuffer byteBuffer) {
        return new FutureTask<>(new LimitReadCallable(this, this.path, byteBuffer));
    }

    @Override
    public void close() {
        // Closing this stage runs StorageBridge.closeFile on the path.
        StorageBridge.closeFile(this.path.getPath());
    }

    // Rethrows any throwable without it being declared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
