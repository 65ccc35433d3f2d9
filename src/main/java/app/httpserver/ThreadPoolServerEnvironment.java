/*
 * Provides connection handlers with their shared resources: three executors, pools of 4 KiB
 * request buffers and 1 MiB data buffers, storage, a logger, the clock and a parser.
 * getWorkExecutor returns the receive pool, getSendExecutor the general pool and getIoExecutor the
 * single-thread file pool. Buffers are taken with a poll and put back with an offer, and new ones
 * are allocated only when a pool is empty. shutdown() stops all three pools and then empties both
 * buffer pools.
 */
package app.httpserver;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolServerEnvironment implements ServerContext {
	private final ThreadPoolExecutor generalPool = new ThreadPoolExecutor(
		 1, 4,
		 30L, TimeUnit.SECONDS,
		 new LinkedBlockingQueue<>());

	private final ThreadPoolExecutor receivePool = new ThreadPoolExecutor(
		 1, 16,
		 30L, TimeUnit.SECONDS,
		 new LinkedBlockingQueue<>());

	private final ThreadPoolExecutor filePool = new ThreadPoolExecutor(
		 1, 1,
		 30L, TimeUnit.SECONDS,
		 new LinkedBlockingQueue<>());

	private final LinkedBlockingQueue<ByteBuffer> requestBufferPool =
		 new LinkedBlockingQueue<>();

	private final LinkedBlockingQueue<ByteBuffer> dataBufferPool =
		 new LinkedBlockingQueue<>();

	final StorageReader storage;
	private final Logger2 logger;

	public ThreadPoolServerEnvironment(Logger2 logger, StorageReader storage) {
		this.logger = logger;
		this.storage = storage;
	}

	/**
	 * Tasks still queued are never run, so each ConnectionTask among them is stopped here to close
	 * its socket and return its buffers.
	 */
	private static void shutdownAndStop(ThreadPoolExecutor executor) {
		List<Runnable> list = executor.shutdownNow();

		if (list == null) {
			return;
		}
		for (Runnable runnable : list) {
			if (runnable instanceof ConnectionTask) {
				((ConnectionTask) runnable).stop();
			}
		}
	}

	@Override
	public Date getCurrentTime() {
		return new Date();
	}

	@Override
	public Executor getWorkExecutor() {
		return receivePool;
	}

	@Override
	public Executor getIoExecutor() {
		return filePool;
	}

	@Override
	public Logger2 getLogger() {
		return logger;
	}

	@Override
	public ByteBuffer acquireRequestBuffer() {
		ByteBuffer rawBuffer = requestBufferPool.poll();
		if (rawBuffer == null) {
			// Allocates only when the pool is empty. Buffers come back through releaseRequestBuffer.
			rawBuffer = ByteBuffer.allocateDirect(4*1024);
		}
		return rawBuffer;
	}

	@Override
	public Executor getSendExecutor() {
		return generalPool;
	}

	@Override
	public StorageReader getStorage() {
		return storage;
	}

	@Override
	public RequestParser getParser() {
		// Returns a new parser on each call, so each handler gets its own.
		return new HttpRequestParser();
	}

	@Override
	public ByteBuffer acquireDataBuffer() {
		// Direct buffers of 1 MiB. This size sets the largest chunk a handler loads per pass.
		ByteBuffer rawBuffer = dataBufferPool.poll();
		if (rawBuffer == null) {
			rawBuffer = ByteBuffer.allocateDirect(1024*1024);
		}
		return rawBuffer;
	}

	@Override
	public void releaseRequestBuffer(ByteBuffer buffer) {
		if (!requestBufferPool.offer(buffer)) {
			buffer.reset();
		}
	}

	@Override
	public void releaseDataBuffer(ByteBuffer buffer) {
		if (!dataBufferPool.offer(buffer)) {
			buffer.reset();
		}
	}

	/**
	 * The buffer pools are cleared last, so buffers returned by the stopped tasks are dropped as
	 * well.
	 */
	public void shutdown() {
		shutdownAndStop(generalPool);
		shutdownAndStop(filePool);
		shutdownAndStop(receivePool);

		requestBufferPool.clear();
		dataBufferPool.clear();
	}
}
