/*
 * Groups blocking task classes; WriteTask runs one writeFile call and turns its callback into a
 * single StorageError passed to complete.
 */
package com.galmefen.storage_sdk;

/**
 * Blocking storage tasks of the client API. WriteTask is the class of WriteTask.2.java, which
 * cannot stand beside the pipeline's WriteTask under the same name.
 */
final class StorageTasks {

    private StorageTasks() {
    }

    /**
     * Writes length bytes from the start of data at offset in the file, and completes with the
     * outcome.
     */
    static class WriteTask extends AsyncCall<StorageError> {

        /**
         * Fixed at construction; execute writes data from index 0 up to length at offset in the
         * file at path.
         */
        final StoragePath path;
        final long offset;
        final byte[] data;
        final int length;
        WriteTask(final StoragePath path, final long offset, final byte[] data, final int length) {
            this.path = path;
            this.offset = offset;
            this.data = data;
            this.length = length;
        }

        /**
         * Static entry that routes a write result to the given task; length is the count that was
         * asked for and value is the count written.
         */
        public static void onWriteResult(final WriteTask task, final int length, final StorageError result, final int value) {
            task.handleResult(length, result, value);
        }

        private void handleResult(final int expectedSize, final StorageError result, final int realSize) {
            StorageError finalError = result;
            // An ok status with a short count is turned into writeError(). For example, asking for
            // 4096 bytes and writing 1024 fails.
            if (finalError.isOk() && (realSize != expectedSize)) {
                finalError = StorageError.writeError();
            }
            complete(finalError);
        }

        public void execute() {
            // The forwarder gets this task and the requested length; the write always starts at
            // index 0 of data.
            StorageOperations.writeFile(this.path, this.offset, this.data, 0, this.length, new ProgressForwarder(this, this.length));
        }
    }
}
