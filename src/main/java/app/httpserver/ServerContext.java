/*
 * Per-server services for connection tasks: a clock, work, I/O and send executors, storage, a
 * logger, request and data buffers to acquire and release, and a request parser.
 */
package app.httpserver;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.Executor;

public interface ServerContext
{
    Date getCurrentTime();

    Executor getWorkExecutor();

    Executor getIoExecutor();

    Executor getSendExecutor();

    StorageReader getStorage();

    Logger2 getLogger();

    ByteBuffer acquireRequestBuffer();

    void releaseDataBuffer(ByteBuffer buffer);

    ByteBuffer acquireDataBuffer();

    void releaseRequestBuffer(ByteBuffer buffer);

    RequestParser getParser();
}
