/*
 * Reads a storage path in chunks through StorageBridge for copyToDescriptor. Every successful
 * chunk moves a running offset forward, and close has nothing to release.
 */
package com.galmefen.storage_sdk;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

class ReadStreamChannel implements PipelineExecutor.IoStage {

	final String source;

	private final long[] offset;

	ReadStreamChannel(String source) {
		this.source = source;
		this.offset = new long[1];
	}

	/** Runs readChunk for a call object that holds this channel (see the *BufferCall classes). */
	static Integer invokeRead(ReadStreamChannel owner, String path, ByteBuffer buffer) {
		return owner.readChunk(path, buffer);
	}

	private Integer readChunk(String path, ByteBuffer buffer) {
		// Fills from index 0 to the capacity, ignoring the old position. On success the position
		// becomes the count, for example 100 bytes gives position 100, and the offset grows by the
		// same amount. Failure returns -1.
		DataResult result = StorageBridge.readBuffer(path, this.offset[0], buffer, 0, buffer.capacity());
		if(result.getError().isOk()) {
			int count = result.getCount();
			((Buffer)buffer).position(count);
			this.offset[0] += count;
			return count;
		}

		return -1;
	}

	@Override
	public boolean isAsync() {
		return true;
	}

	@Override
	public FutureTask<Integer> submit(ByteBuffer buffer) {
		String path = this.source;
		return new FutureTask<>(() -> readChunk(path, buffer));
	}

	@Override
	public void close() {}
}
