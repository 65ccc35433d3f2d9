/*
 * Writes chunks to a storage path through StorageBridge for copyFromDescriptor, placing each chunk
 * right after the previous one by way of a running offset. Close asks the bridge to close the
 * target.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

class WriteFileChannel implements PipelineExecutor.IoStage {

	final String target;

	private final long[] offset;

	WriteFileChannel(String target) {
		this.target = target;
		this.offset = new long[1];
	}

	/** Runs writeChunk for a call object that holds this channel (see the *BufferCall classes). */
	static Integer invokeWrite(WriteFileChannel owner, String path, ByteBuffer buffer) {
		return owner.writeChunk(path, buffer);
	}

	private Integer writeChunk(String path, ByteBuffer buffer) {
		// Writes from index 0 to the limit and leaves the position as it was. The offset grows by
		// the reported count, and a failure returns -1 with the offset unchanged.
		DataResult result = StorageBridge.writeBuffer(path, this.offset[0], buffer, 0, buffer.limit());
		if(result.getError().isOk()) {
			int count = result.getCount();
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
		String path = this.target;
		return new FutureTask<>(() -> writeChunk(path, buffer));
	}

	@Override
	public void close() {
		StorageBridge.closeFile(this.target);
	}
}
