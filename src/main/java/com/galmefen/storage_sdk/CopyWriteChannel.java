/*
 * Writes chunks to a StoragePath through StorageBridge for CopyVisitor's file copies. Each chunk
 * lands right after the previous one, and close asks the bridge to close the target path.
 */
package com.galmefen.storage_sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

class CopyWriteChannel implements PipelineExecutor.IoStage {

	final CopyVisitor visitor;

	final StoragePath path;

	private final long[] offset;

	CopyWriteChannel(CopyVisitor visitor, StoragePath path) {
		this.visitor = visitor;
		this.path = path;
		this.offset = new long[1];
	}

	/** Runs writeChunk for a call object that holds this channel (see the *BufferCall classes). */
	static Integer invokeWrite(CopyWriteChannel owner, StoragePath target, ByteBuffer buffer) {
		return owner.writeChunk(target, buffer);
	}

	private Integer writeChunk(StoragePath target, ByteBuffer buffer) {
		// Writes from index 0 to the limit, ignoring and not moving the position. The offset grows
		// by the count the bridge reports, and a failure returns -1 with the offset unchanged.
		DataResult result = StorageBridge.writeBuffer(target.getPath(), this.offset[0], buffer, 0, buffer.limit());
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
		StoragePath target = this.path;
		return new FutureTask<>(() -> writeChunk(target, buffer));
	}

	@Override
	public void close() {
		StorageBridge.closeFile(this.path.getPath());
	}
}
