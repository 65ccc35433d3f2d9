/*
 * Storage access: look up file info by path, and read bytes at an offset into a buffer.
 */
package app.httpserver;

import com.galmefen.storage_sdk.FileInfo;

import java.nio.ByteBuffer;

public interface StorageReader
{
    FileInfo openFile(String path);

    int readFile(String path, long offset, int size, ByteBuffer dst);
}
