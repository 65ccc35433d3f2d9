/*
 * Reads from a parcel file descriptor through a FileChannel for the copy pipeline, as used by
 * copyFromDescriptor. The channel's own position advances with each read, so no offset is kept
 * here, and close releases both the channel and the descriptor.
 */
package com.galmefen.storage_sdk;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.FutureTask;

class ParcelReadChannel implements PipelineExecutor.IoStage {

	final ParcelFileDescriptor descriptor;

	private final FileChannel channel;

	ParcelReadChannel(ParcelFileDescriptor descriptor) {
		this.descriptor = descriptor;
		FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
		FileInputStream stream = new FileInputStream(fileDescriptor);
		this.channel = stream.getChannel();
	}

	/** Runs readChunk for a call object that holds this channel (see the *BufferCall classes). */
	static Integer invokeRead(ParcelReadChannel owner, ByteBuffer buffer) {
		return owner.readChunk(buffer);
	}

	private Integer readChunk(ByteBuffer buffer) {
		try {
			int read = this.channel.read(buffer);
			// FileChannel reports end of stream as -1, which becomes 0 here, so -1 only ever means
			// an IOException.
			return -1 == read ? 0 : read;
		} catch (IOException e) {
			return -1;
		}
	}

	@Override
	public boolean isAsync() {
		return true;
	}

	@Override
	public FutureTask<Integer> submit(ByteBuffer buffer) {
		return new FutureTask<>(() -> readChunk(buffer));
	}

	@Override
	public void close() {
		// Each close swallows its own IOException, so the descriptor is still closed when closing
		// the channel fails.
		try {
			this.channel.close();
		} catch (IOException e) {
		}

		try {
			this.descriptor.close();
		} catch (IOException e) {
		}
	}
}
