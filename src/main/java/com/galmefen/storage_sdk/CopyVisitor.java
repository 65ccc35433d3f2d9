/*
 * Handles the callbacks of a tree copy into storage SDK paths, adding each failure to the shared
 * results list as a (path, error) pair and moving on. For a file it checks the source info, the
 * target's parent and any existing target, which is replaced only under overwrite. It then checks
 * free space, creates the target and streams the bytes through the shared PipelineExecutor with a
 * CopyReadChannel and a CopyWriteChannel. Times are copied only when keepTimes is set, and for
 * directories they are applied after the contents are written.
 */
package com.galmefen.storage_sdk;

import android.os.RemoteException;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class CopyVisitor extends TreeCopier {

	final ProgressStatus progress;

	final boolean overwrite;

	final List results;

	final boolean keepTimes;

	final String source;

	CopyVisitor(ProgressStatus progress, boolean overwrite, List results, boolean keepTimes, String source) {
		this.progress = progress;
		this.overwrite = overwrite;
		this.results = results;
		this.keepTimes = keepTimes;
		this.source = source;
	}

	/**
	 * Returns true only when a callback exists and answers false for the batch size and the
	 * entry's file size. A RemoteException counts as carrying on.
	 */
	static boolean isStoppedProgress(ProgressStatus callback, BatchProgress batch) {
		boolean stopped = false;
		if(callback != null) {
			try {
				if(!callback.onProgress(batch.getSize(), batch.getEntry().getLong(FileInfo.LongField.SIZE_FILE))) {
					stopped = true;
				}
			} catch (RemoteException e) {
			}
		}

		return stopped;
	}

	/**
	 * A missing callback or a RemoteException lets the walk go on; only an explicit false from the
	 * callback stops it.
	 */
	@Override
	protected boolean shouldContinue(int done, int total) {
		boolean proceed = true;

		try {
			ProgressStatus callback = this.progress;
			if(callback != null && !callback.onProgress(done, total)) {
				proceed = false;
			}
		} catch (RemoteException e) {
		}

		return proceed;
	}

	@Override
	protected void onCopyFile(StorageItem item, StoragePath target) {
		// Items that aren't StorageEntry are ignored without any result.
		if(item instanceof StorageCopier.StorageEntry) {
			StorageCopier.StorageEntry entry = (StorageCopier.StorageEntry)item;
			String path = entry.getPath();
			FileInfo info = entry.getAttributes();
			if(info == null) {
				this.results.add(new Pair<>(path, StorageError.notFound()));
				return;
			}

			// Source and target are the same path, so nothing is copied and nothing is recorded.
			if(StorageCopier.isSameName(path, target.getPath())) {
				return;
			}

			StoragePath parent = target.getParent();
			// A parent that fails checkAccess is reported as notFound against the parent's path,
			// not the file's.
			if(!StorageBridge.checkAccess(parent.getPath(), 0).isOk()) {
				this.results.add(new Pair<>(parent.getPath(), StorageError.notFound()));
				return;
			}

			AtomicReference<FileInfo> existing = new AtomicReference<>(null);
			// True means collectSingle already recorded the reason, either an existing target
			// without overwrite or a failed deletion. When it returns false after replacing an
			// entry, existing holds the old entry's info.
			if(StorageCopier.collectSingle(target.getPath(), this.overwrite, this.results, existing, this.progress)) {
				return;
			}

			SpaceCheck check = new SpaceCheck(info, target.getPath()) {
				@Override
				Pair<StorageError, StorageVolume> queryVolumes(String destination) {
					return fromVolumes(StorageBridge.getVolumes(destination));
				}
			};
			if(check.conflicts()) {
				this.results.add(new Pair<>(target.getPath(), StorageError.noFreeSpace()));
				return;
			}

			// A replaced target is recreated with the old entry's times. A new target starts as a
			// bare regular-file record.
			FileInfo created = existing.get() != null ? StorageCopier.toTimes(existing.get()) : FileInfo.Builder.forType(FileInfo.FileType.FT_REGULAR_FILE).build();
			StorageError error = StorageBridge.createEntry(target.getPath(), created);
			if(!error.isOk()) {
				this.results.add(new Pair<>(target.getPath(), error));
				return;
			}

			PipelineExecutor copier = StorageCopier.getCopier();
			CopyReadChannel reader = new CopyReadChannel(this, path);
			CopyWriteChannel writer = new CopyWriteChannel(this, target);
			BatchProgress batch = BatchProgress.prepare();
			ProgressStatus callback = this.progress;
			StorageError result = copier.copy(reader, info, writer, batch, new RootFilter(callback));
			// The partly written target is removed. The error is filed under the target when
			// isWriteProblem holds and under the source otherwise.
			if(!result.isOk()) {
				StorageBridge.removeEntry(target.getPath());
				this.results.add(new Pair<>(result.isWriteProblem() ? target.getPath() : path, result));
			} else {
				// Times are copied only under keepTimes, but the attribute flags are always copied
				// from the source.
				if(this.keepTimes) {
					StorageBridge.updateAttributes(target.getPath(), StorageCopier.toTimes(info));
				}

				StorageBridge.updateAttributes(target.getPath(), StorageCopier.toAttributes(info));
			}
		}
	}

	@Override
	protected boolean onCreateDirectory(StorageItem item, StoragePath target) {
		AtomicReference<FileInfo> existing = new AtomicReference<>(null);
		StorageCopier.StorageEntry entry = (StorageCopier.StorageEntry)item;
		// Returns true without creating anything when source and target paths match.
		if(StorageCopier.isSameName(entry.getPath(), target.getPath())) {
			return true;
		}

		// Unlike onCopyFile, the existing target is handled before the source info is checked.
		if(StorageCopier.collectSingle(target.getPath(), this.overwrite, this.results, existing, this.progress)) {
			return false;
		}

		FileInfo info = entry.getAttributes();
		if(info == null) {
			this.results.add(new Pair<>(entry.getPath(), StorageError.notFound()));
			return false;
		}

		// With keepTimes the new directory takes the source's times. Otherwise it takes a replaced
		// entry's times, or, if there was none, it is a bare directory record.
		if(this.keepTimes) {
			existing.set(info);
		}

		FileInfo created = existing.get() == null ? FileInfo.Builder.forType(FileInfo.FileType.FT_DIRECTORY).build() : StorageCopier.toTimes(existing.get());
		StorageError error = StorageBridge.createEntry(target.getPath(), created);
		if(error.isOk()) {
			StorageBridge.updateAttributes(target.getPath(), StorageCopier.toAttributes(info));
			return true;
		}

		this.results.add(new Pair<>(target.getPath(), error));
		return false;
	}

	@Override
	protected void onDirectoryDone(StoragePath target, StorageItem item) {
		// Times are set here, once the directory's contents are in place, so the writes into it
		// come before them. A missing source info skips the step.
		if(this.keepTimes) {
			FileInfo info = ((StorageCopier.StorageEntry)item).getAttributes();
			if(info != null) {
				FileInfo times = StorageCopier.toTimes(info);
				StorageBridge.updateAttributes(target.getPath(), times);
			}
		}
	}
}
