/*
 * Writes pipeline chunks to a parcel file descriptor through a FileChannel, as used by
 * copyToDescriptor. Close releases both the channel and the descriptor.
 */
package com.galmefen.storage_sdk;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.FutureTask;

class ParcelWriteChannel implements PipelineExecutor.IoStage {

	final ParcelFileDescriptor descriptor;

	final FileChannel channel;

	ParcelWriteChannel(ParcelFileDescriptor descriptor) {
		this.descriptor = descriptor;
		FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
		FileOutputStream stream = new FileOutputStream(fileDescriptor);
		this.channel = stream.getChannel();
	}

	/** Runs writeChunk for a call object that holds this channel (see the *BufferCall classes). */
	static Integer invokeWrite(ParcelWriteChannel owner, ByteBuffer buffer) {
		return owner.writeChunk(buffer);
	}

	private Integer writeChunk(ByteBuffer buffer) {
		try {
			// FileChannel.write takes bytes from position to limit and may write fewer than
			// remain; it returns the count written. An IOException gives -1.
			return this.channel.write(buffer);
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
		return new FutureTask<>(() -> writeChunk(buffer));
	}

	@Override
	public void close() {
		// Errors from either close are ignored, so the descriptor close always runs.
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
