/*
 * Reads a storage SDK file as a standard InputStream, tracking its own byte position. Each read or
 * skip makes a blocking AsyncCall to StorageOperations, with the file path and current position,
 * and waits for the callback result. A non-ok StorageError is rethrown as an IOException. The
 * file's existence is checked once at construction; later reads depend on the remote side.
 */
package com.galmefen.storage_sdk;

import android.util.Pair;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StorageFileInputStream extends InputStream {

    private final FileInputStream stream;
    private long position = 0L;
    private final StoragePath file;

    /**
     * Existence is checked once here; a file deleted afterwards surfaces only as an IOException
     * from a later read.
     */
    public StorageFileInputStream(StoragePath file) throws FileNotFoundException {
        if(!FileOperations2.exists(file)) {
            throw new FileNotFoundException("File not exists");
        }
        this.stream = null;
        this.file = file;
    }

    @Override
    public int available() throws IOException {
        return 0;
    }

    @Override
    public void close() throws IOException {
        final FileInputStream stream = this.stream;
        if (stream != null) {
            stream.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            this.close();
        } finally {
            super.finalize();
        }
    }

    @Override
    public int read() throws IOException {
        final byte[] buffer = new byte[1];
        // The byte is masked to 0..255, so a data byte of 0xFF returns 255 rather than the -1
        // end-of-stream value.
        return this.read(buffer, 0, 1) > 0 ? (buffer[0] & 0xFF) : -1;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException, NullPointerException {
        // Blocks until the read callback fires, reading into buffer starting at offset from the
        // stream's current position.
        Pair<StorageError, Integer> result =
                new AsyncCall<Pair<StorageError, Integer>>() {
                    public void execute() {
                        StorageOperations.readFile(
                                file,
                                position,
                                buffer,
                                offset,
                                length,
                                new StorageOperations.CountCallback() {
                                    public void onResult(final StorageError error, final int result) {
                                        complete(new Pair<StorageError, Integer>(error, result));
                                    }
                                }
                        );
                    }
                }.run();

        // A failed read throws and leaves position unchanged.
        if (!result.first.isOk()) {
            throw result.first.toIOException();
        }
        // Only a positive count advances the position; a count of zero or less is reported as end
        // of stream (-1).
        if (result.second.intValue() > 0) {
            this.position += result.second.intValue();
            return result.second.intValue();
        } else {
            return -1;
        }
    }

    @Override
    public long skip(long byteCount) throws IOException {
        if (byteCount < 0L) {
            throw new IOException("byteCount < 0: " + byteCount);
        }
        long oldPosition = this.position;
        // The position moves forward before the size check, and is clamped below to the actual
        // file length.
        this.position = this.position + byteCount;
        Pair<StorageError, FileInfo> result =
                new AsyncCall<Pair<StorageError, FileInfo>>() {
                    public void execute() {
                        StorageOperations.getFileInfo(
                                file,
                                new StorageOperations.ItemCallback() {
                                    public void onResult(final StorageError error, final FileInfo result) {
                                        complete(new Pair<StorageError, FileInfo>(error, result));
                                    }
                                }
                        );
                    }
                }.run();

        if (!result.first.isOk()) {
            throw result.first.toIOException();
        }

        // Example: at position 100 in a 150-byte file, skip(80) moves to 180, is clamped to 150,
        // and returns 50.
        long fileLength = result.second.getLong(FileInfo.LongField.SIZE_FILE);
        if (this.position > fileLength) {
            this.position = fileLength;
        }
        return this.position - oldPosition;
    }

    /**
     * Package-level accessors expose the current read position and the file being read.
     */
    static long getPosition(StorageFileInputStream fileInputStream) {
        return fileInputStream.position;
    }

    static StoragePath getFile(StorageFileInputStream fileInputStream) {
        return fileInputStream.file;
    }
}
