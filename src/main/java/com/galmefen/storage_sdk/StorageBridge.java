/*
 * Wraps calls into the native storage library. Most static methods reject an empty path, pass
 * fresh callback builders to one NativeBridge function and check the type of the object it
 * returns. The builders nest according to what their accept methods take: device lists gather
 * StorageDevice objects, devices gather Volume objects, and partitions gather StorageVolume
 * objects. Other builders collect bytes, file entries, counters or a single status. Every numeric
 * status reported through setStatus becomes a StorageError via statusToError. mount, detachDevice
 * and listDirectory also touch the shared PathLocks registry.
 */
package com.galmefen.storage_sdk;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;

import records.RecordBase;

/**
 * Maps native callbacks to builder classes and wraps calls to native methods.
 */
final class StorageBridge {
    /**
     * An empty path is ignored without any native call. No status is reported back in either case.
     */
    static void unmount(String path) {
        if (!path.isEmpty()) NativeBridge.unmount(path);
    }

    /**
     * Passes the path straight to NativeBridge.lockFile with no empty-path check and no result.
     */
    static void repair(String path) {
        NativeBridge.lockFile(path);
    }

    /**
     * Returns the bytes and error collected by ByteResultBuilder. An empty path yields
     * invalidArgument with null data. A native return that is not a BytesResult, null included
     * since instanceof is false for null, yields cantLoadLibrary with null data.
     */
    static BytesResult readFile(String path, ListOptions options) {
        if (path.isEmpty()) return new BytesResult(StorageError.invalidArgument(), null);
        // Fresh adapter and builder objects are created for every call, so no collected state is
        // shared between calls.
        Object r = NativeBridge.readFully(path, new ProgressAdapter(options), new ByteResultBuilder());
        if (r instanceof BytesResult) return (BytesResult) r;
        return new BytesResult(StorageError.cantLoadLibrary(), null);
    }

    /**
     * The error comes from ErrorResultBuilder, which starts as cantLoadLibrary. If the library
     * never reports a status, the caller still gets that error rather than ok.
     */
    static StorageError removeEntry(String path) {
        if (path.isEmpty()) return StorageError.invalidArgument();
        Object r = NativeBridge.removeItem(path, new ErrorResultBuilder());
        if (r instanceof StorageError) return (StorageError) r;
        return StorageError.cantLoadLibrary();
    }

    /**
     * Lists the file systems of the device behind the path. A native return that is not a
     * VolumeResult is reported as invalidArgument, the same fallback used by getVolumes and
     * listDrives.
     */
    static VolumeResult getPartitions(String path) {
        if (path.isEmpty()) return VolumeResult.of(StorageError.invalidArgument());
        // EntryListBuilder gathers the StorageVolume objects that FileSystemBuilder produces,
        // together with the reported status.
        Object r = NativeBridge.listFileSystemsOfDevice(path, new EntryListBuilder(), new FileSystemBuilder());
        if (r instanceof VolumeResult) return (VolumeResult) r;
        return VolumeResult.of(StorageError.invalidArgument());
    }

    /**
     * Differs from getPartitions only in the native function it calls.
     */
    static VolumeResult getVolumes(String path) {
        if (path.isEmpty()) return VolumeResult.of(StorageError.invalidArgument());
        Object r = NativeBridge.listFileSystemsOfPath(path, new EntryListBuilder(), new FileSystemBuilder());
        if (r instanceof VolumeResult) return (VolumeResult) r;
        return VolumeResult.of(StorageError.invalidArgument());
    }

    /**
     * Needs no path. The flag is passed unchanged as the last argument of listFileSystems.
     */
    static VolumeResult listDrives(boolean flag) {
        Object r = NativeBridge.listFileSystems(new EntryListBuilder(), new FileSystemBuilder(), flag);
        if (r instanceof VolumeResult) return (VolumeResult)r;
        return VolumeResult.of(StorageError.invalidArgument());
    }

    /**
     * On a native result, unregisters the path when the mode is 0,
     * otherwise registers it when its first file system is APFS.
     */
    static StorageError mount(String path, int modeFlag) {
        if (path.isEmpty()) return StorageError.invalidArgument();
        // The anonymous handle keeps only the status and ignores accepted entries, so the result
        // is a plain StorageError. The FileSystemBuilder is still supplied for the library's
        // callbacks.
        Object r = NativeBridge.mount(path, modeFlag, null,
            new NativeBridge.StreamHandle() {
                private final ErrorResultBuilder builder = new ErrorResultBuilder();
                @Override public Object getResult() {return builder.getResult();}
                @Override public void accept(Object entry) {}
                @Override public void setStatus(int status) {builder.setStatus(status);}
            }, new FileSystemBuilder());
        // The lock registry is updated for any StorageError the library returns, before that error
        // is passed back. Mode 0 drops the path's registration. Any other mode triggers a second
        // native call through getPartitions to inspect the first file system.
        if (r instanceof StorageError) {
            if (modeFlag == 0) PathLocks.unregister(path);
            else {
                StorageVolume[] volumes = getPartitions(path).getPartitions();
                // Only element 0 is checked. If the listing failed or came back empty, the array
                // is null or has length 0, and nothing is registered. Example: a device whose
                // first file system is APFS and whose second is FAT is registered.
                if (volumes != null && volumes.length > 0 && volumes[0].getType().equals(StorageVolume.FsType.FS_APFS))
                    PathLocks.register(path);
            }
            return (StorageError) r;
        }
        // A return that is not a StorageError skips all lock bookkeeping.
        return StorageError.cantLoadLibrary();
    }

    /**
     * Both the path and the new name must be non-empty. The library's status is returned
     * unchanged, unlike moveEntry, which remaps invalidArgument.
     */
    static StorageError renameEntry(String path, String newName) {
        if (path.isEmpty() || newName.isEmpty()) return StorageError.invalidArgument();
        Object r = NativeBridge.renameItem(path, newName, new ErrorResultBuilder());
        if (r instanceof StorageError) return (StorageError) r;
        return StorageError.cantLoadLibrary();
    }

    /**
     * Package-level entry to statusToError. Every result builder below calls it from setStatus.
     */
    static StorageError toResult(int status) {
        return statusToError(status);
    }

    /** Unregisters the path locks of every file system found on the device. */
    private static void unregisterVolumes(String path) {
        // Goes through getDevices, so an empty path or a failed listing gives a null device array
        // and nothing is unregistered. Null arrays at the device, partition or file-system level
        // are skipped rather than ending the walk. Each file system is unregistered by its label.
        StorageDevice[] devices = getDevices(path).getDevices();
        if (devices != null) {
            for (StorageDevice device : devices) {
                Volume[] partitions = device.getVolumes();
                if (partitions != null) {
                    for (Volume partition : partitions) {
                        StorageVolume[] fileSystems = partition.getStorageVolumes();
                        if (fileSystems != null) {
                            for (StorageVolume fileSystem : fileSystems) {
                                PathLocks.unregister(fileSystem.getLabel());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the library's checkVersion answer for the three integers unchanged.
     */
    static boolean checkPermission(int a, int b, int c) {
        return NativeBridge.checkVersion(a, b, c);
    }

    static ProbeResult detachDevice(String path) {
        if (path.isEmpty()) return new ProbeResult(StorageError.invalidArgument(), null);
        // The path's file systems are unregistered before the detach. This costs an extra native
        // device listing, and nothing is re-registered here.
        unregisterVolumes(path);
        // DeviceResultBuilder keeps only the last StorageDevice that the DeviceBuilder,
        // PartitionBuilder and FileSystemBuilder chain hands it, together with the status.
        Object r = NativeBridge.detachDevice(path,
            new DeviceResultBuilder(), new DeviceBuilder(), new PartitionBuilder(), new FileSystemBuilder());
        if (r instanceof ProbeResult) return (ProbeResult) r;
        return new ProbeResult(StorageError.cantLoadLibrary());
    }

    /**
     * Same pattern as readFile, calling readLink instead of readFully.
     */
    static BytesResult readEntry(String path, ListOptions options) {
        if (path.isEmpty()) return new BytesResult(StorageError.invalidArgument(), null);
        Object r = NativeBridge.readLink(path, new ProgressAdapter(options), new ByteResultBuilder());
        if (r instanceof BytesResult) return (BytesResult) r;
        return new BytesResult(StorageError.cantLoadLibrary(), null);
    }

    /**
     * Builds the full device tree. DeviceListBuilder collects devices, each device collects
     * partitions from PartitionBuilder, and each partition collects file systems from
     * FileSystemBuilder.
     */
    static VolumeList getDevices(String path) {
        if (path.isEmpty()) return new VolumeList(StorageError.invalidArgument(), null);
        Object r = NativeBridge.getDevices(path,
            new DeviceListBuilder(), new DeviceBuilder(), new PartitionBuilder(), new FileSystemBuilder());
        if (r instanceof VolumeList) return (VolumeList) r;
        return VolumeList.of(StorageError.cantLoadLibrary());
    }

    /**
     * Builds the same tree as getDevices, but for every device the library reports, with no path
     * to check.
     */
    static VolumeList listDevices() {
        Object r = NativeBridge.listDevices(
            new DeviceListBuilder(), new DeviceBuilder(), new PartitionBuilder(), new FileSystemBuilder());
        if (r instanceof VolumeList) return (VolumeList) r;
        return VolumeList.of(StorageError.cantLoadLibrary());
    }

    /**
     * The flags go to the library unchanged. The probe result is built as in detachDevice, but no
     * lock registry update happens here.
     */
    static ProbeResult attachDevice(String path, int flags) {
        if (path.isEmpty()) return new ProbeResult(StorageError.invalidArgument(), null);
        Object r = NativeBridge.attachDevice(path, flags,
            new DeviceResultBuilder(), new DeviceBuilder(), new PartitionBuilder(), new FileSystemBuilder());
        if (r instanceof ProbeResult) return (ProbeResult) r;
        return new ProbeResult(StorageError.cantLoadLibrary());
    }

    /** Maps a native status code to an error object. */
    private static StorageError statusToError(int status) {
        // Codes map many-to-one: 2 and 7 mean notFound, 3 and 8 mean exist, and 15, 17 and 19 mean
        // readError. Codes 4, 5, 13, 18 and 21, any value below -1 and any value above 22 fall to
        // default and become unknown. Codes 16, 20 and 22 also become unknown. Example: status 8
        // gives StorageError.exist().
        StorageError error;
        switch (status) {
            case -1:
                error = StorageError.cantLoadLibrary();
                break;
            case 0:
                error = StorageError.ok();
                break;
            case 1:
                error = StorageError.invalidArgument();
                break;
            case 2:
            case 7:
                error = StorageError.notFound();
                break;
            case 3:
            case 8:
                error = StorageError.exist();
                break;
            case 6:
                error = StorageError.noPermission();
                break;
            case 9:
                // Built directly from the ERROR_RO_VOLUME ordinal rather than a factory method, as
                // is code 12 below.
                error = new StorageError(StorageError.ErrorCode.ERROR_RO_VOLUME.ordinal());
                break;
            case 10:
                error = StorageError.noFreeSpace();
                break;
            case 11:
                error = StorageError.invalidDevice();
                break;
            case 12:
                error = new StorageError(StorageError.ErrorCode.ERROR_NOT_DIRECTORY.ordinal());
                break;
            case 14:
                error = StorageError.notEmpty();
                break;
            case 15:
            case 17:
            case 19:
                error = StorageError.readError();
                break;
            case 16:
            case 22:
                error = StorageError.unknown();
                break;
            case 20:
                error = StorageError.unknown();
                break;
            default:
                error = StorageError.unknown();
                break;
        }
        return error;
    }

    static StorageError checkAccess(String path, int mode) {
        // The mode value is passed to the library unchanged.
        if (path.isEmpty()) return StorageError.invalidArgument();
        Object r = NativeBridge.checkAccess(path, mode, new ErrorResultBuilder());
        if (r instanceof StorageError) return (StorageError) r;
        return StorageError.cantLoadLibrary();
    }

    /**
     * The FileInfo is not copied: the library reads it through a FileNodeView that holds the same
     * reference. Only fields marked valid in the FileInfo reach the library as non-null values.
     */
    static StorageError createEntry(String path, FileInfo attributesInfo) {
        if (path.isEmpty()) return StorageError.invalidArgument();
        Object r = NativeBridge.createItem(path, new FileNodeView(attributesInfo), new ErrorResultBuilder());
        if (r instanceof StorageError) return (StorageError) r;
        return StorageError.cantLoadLibrary();
    }

    /**
     * Same pattern as readFile, calling readPart.
     */
    static BytesResult readAttributes(String path, ListOptions options) {
        if (path.isEmpty()) return new BytesResult(StorageError.invalidArgument(), null);
        Object r = NativeBridge.readPart(path, new ProgressAdapter(options), new ByteResultBuilder());
        if (r instanceof BytesResult) return (BytesResult) r;
        return new BytesResult(StorageError.cantLoadLibrary(), null);
    }

    /**
     * Single-status wrapper: an empty path gives invalidArgument, otherwise the mapped status or
     * cantLoadLibrary.
     */
    static StorageError closeFile(String path) {
        if (path.isEmpty()) return StorageError.invalidArgument();
        Object r = NativeBridge.closeFile(path, new ErrorResultBuilder());
        if (r instanceof StorageError) return (StorageError) r;
        return StorageError.cantLoadLibrary();
    }

    /**
     * Calls NativeBridge.flush for the path and returns its mapped status.
     */
    static StorageError checkPath(String path) {
        if (path.isEmpty()) return StorageError.invalidArgument();
        Object r = NativeBridge.flush(path, new ErrorResultBuilder());
        if (r instanceof StorageError) return (StorageError) r;
        return StorageError.cantLoadLibrary();
    }

    /**
     * Returns the entry info that NodeListBuilder gathers from FileNodeBuilder. Unlike
     * listDirectory, this method takes no path lock.
     */
    static FolderInfo getEntryInfo(String path) {
        if (path.isEmpty()) return FolderInfo.of(StorageError.invalidArgument());
        Object r = NativeBridge.getEntryInfo(path, new NodeListBuilder(), new FileNodeBuilder());
        if (r instanceof FolderInfo) return (FolderInfo) r;
        return FolderInfo.of(StorageError.cantLoadLibrary());
    }

    static StorageError updateAttributes(String path, FileInfo attributesInfo) {
        if (path.isEmpty()) return StorageError.invalidArgument();
        Object r = NativeBridge.setAttributes(path, new FileNodeView(attributesInfo), new ErrorResultBuilder());
        if (r instanceof StorageError) return (StorageError) r;
        return StorageError.cantLoadLibrary();
    }

    /** Lists the entries while holding the path's lock. */
    static FolderInfo listDirectory(String path) {
        if (path.isEmpty()) return FolderInfo.of(StorageError.invalidArgument());
        // The lock is taken before the try, so finally only releases a lock that was actually
        // acquired. If lock2 throws, unlock2 is not called.
        PathLocks.LockHandle lock = PathLocks.readLock(path);
        lock.lock2();
        try {
            Object r = NativeBridge.listDirectory(path, new NodeListBuilder(), new FileNodeBuilder());
            // A return here still runs finally, so the lock is released on success, on a wrong
            // return type and on an exception.
            if (r instanceof FolderInfo) return (FolderInfo) r;
        } finally {
            lock.unlock2();
        }
        // Reached only when the native call returned something other than a FolderInfo, after the
        // lock has already been released.
        return FolderInfo.of(StorageError.cantLoadLibrary());
    }

    static StorageError moveEntry(String path, String newPath) {
        if (path.isEmpty() || newPath.isEmpty()) return StorageError.invalidArgument();
        Object r = NativeBridge.moveItem(path, newPath, new ErrorResultBuilder());
        if (r instanceof StorageError) {
            StorageError e = (StorageError) r;
            // Empty arguments were already rejected above, so an invalidArgument status from the
            // library is reported as differentVolumes. Every other status passes through
            // unchanged.
            return (e.isInvalidArgument()) ? StorageError.differentVolumes() : e;
        }
        return StorageError.cantLoadLibrary();
    }

    static DataResult readBytes(String path, long position, byte[] data, int offset, int length) {
        // Precondition: offset plus length must not exceed data.length. Example: offset 4 and
        // length 8 on a 10-byte array gives 12 > 10, so invalidArgument is returned without a
        // native call. A null array throws NullPointerException before the path is checked.
        if (offset + length <= data.length && !path.isEmpty()) {
            Object r = NativeBridge.readBytes(path, position, offset, length, data, new BufferResultBuilder());
            if (r instanceof DataResult) return (DataResult) r;
            return DataResult.of(StorageError.cantLoadLibrary());
        }
        return DataResult.of(StorageError.invalidArgument());
    }

    /** On success, moves the buffer's position to the one reported by the library. */
    static DataResult readBuffer(String path, long position, Buffer buffer, int offset, int length) {
        // Only direct buffers are accepted. A heap buffer gets invalidArgument without any library
        // call.
        if (buffer.isDirect() && !path.isEmpty()) {
            Object r = NativeBridge.readBuffer(path, position, offset, length, buffer, new BufferResultBuilder());
            if (r instanceof DataResult) {
                DataResult result = (DataResult) r;
                if (result.getError().isOk()) {
                    // The count comes from the DataResult the builder produced. Buffer.position
                    // throws IllegalArgumentException if it is negative or past the buffer's
                    // limit. Example: a count of 512 on a buffer with limit 4096 leaves position
                    // at 512. A failed status leaves the position untouched.
                    buffer.position(result.getCount());
                }
                return result;
            }
            return DataResult.of(StorageError.cantLoadLibrary());
        }
        return DataResult.of(StorageError.invalidArgument());
    }

    static DataResult writeBytes(String path, long position, byte[] data, int offset, int length) {
        // Only the upper bound is checked here, the same rule as readBytes: offset plus length must
        // not exceed the array length.
        if (offset + length <= data.length && !path.isEmpty()) {
            Object r = NativeBridge.writeBytes(path, position, offset, length, data, new BufferResultBuilder());
            if (r instanceof DataResult) return (DataResult) r;
            return DataResult.of(StorageError.cantLoadLibrary());
        }
        return DataResult.of(StorageError.invalidArgument());
    }

    static DataResult writeBuffer(String path, long position, Buffer buffer, int offset, int length) {
        // Only direct buffers are accepted. Unlike readBuffer, the buffer position is left
        // unchanged after the call.
        if (buffer.isDirect() && !path.isEmpty()) {
            Object r = NativeBridge.writeBuffer(path, position, offset, length, buffer, new BufferResultBuilder());
            if (r instanceof DataResult) return (DataResult) r;
            return DataResult.of(StorageError.cantLoadLibrary());
        }
        return DataResult.of(StorageError.invalidArgument());
    }

    static IntTriple getSpaceStats() {
        // StatsBuilder collects three counters. Any other return gives three zeros, which look the
        // same as genuinely zero counters.
        Object r = NativeBridge.getCounters(new StatsBuilder());
        if (r instanceof IntTriple) return (IntTriple)r;
        return new IntTriple(0, 0, 0);
    }

    static String getServerUrl() {
        // Delegates to SdkBridge. No native storage call is made here.
        return SdkBridge.getServerUrl();
    }

    static boolean isServerRunning() {
        return SdkBridge.isStarted();
    }

    static boolean stopServer() throws InterruptedException {
        // Stops the shared media server, and can be interrupted while waiting.
        return SdkBridge.stopServer();
    }

    /** Builds and returns ProbeResult. */
    private static final class DeviceResultBuilder
                               implements NativeBridge.ReadWriteHandle {
        /**
         * Starts as cantLoadLibrary so that a call which never reports a status still yields an
         * error.
         */
        private StorageError error = StorageError.cantLoadLibrary();
        private StorageDevice device = null;
        DeviceResultBuilder() {}
        @Override public Object getResult() {
            // The device is cleared after building while the error is kept. A later getResult
            // without a new accept returns a null device.
            ProbeResult r = new ProbeResult(error, device);
            device = null;
            return r;
        }
        @Override public void accept(Object volume) {
            // Anything that is not a StorageDevice is ignored, and a later device replaces an
            // earlier one.
            if (volume instanceof StorageDevice) device = (StorageDevice)volume;
        }
        @Override public void setStatus(int error) {this.error = toResult(error);}
    }

    /** Builds and returns StorageDevice. */
    private static final class DeviceBuilder implements NativeBridge.EntryHandle {
        private String name = null;
        /**
         * This default stays when setDeviceType only ever receives codes other than 1 or 2.
         */
        private int deviceType = StorageDevice.DeviceType.toInt(StorageDevice.DeviceType.UNKNOWN_DEVICE);
        private int index = 0;
        private int count = 0;
        private int offset = 0;
        private int powerType = StorageDevice.PowerType.toInt(StorageDevice.PowerType.POWER_TYPE_UNKNOWN);
        private ArrayList<Volume> entries = new ArrayList<>();
        DeviceBuilder() {}
        @Override public Object getResult() {
            // A null name becomes the fixed text --Unknown--. Only the partition list is replaced
            // after building, so the scalar fields carry over to the next getResult call on this
            // builder.
            StorageDevice r = new StorageDevice(
                (name != null) ? name : "--Unknown--",
                deviceType, index, count, offset, powerType, entries.toArray(new Volume[0])
            );
            entries = new ArrayList<>();
            return r;
        }
        @Override public void setName(String name) {this.name = name;}
        /**
         * Code 2 selects USB_DEVICE and 1 selects FILE_DEVICE. Any other code leaves the current
         * value unchanged.
         */
        @Override public void setDeviceType(int type) {
            switch (type) {
                case 2:
                    this.deviceType = StorageDevice.DeviceType.toInt(StorageDevice.DeviceType.USB_DEVICE);
                    break;
                case 1:
                    this.deviceType = StorageDevice.DeviceType.toInt(StorageDevice.DeviceType.FILE_DEVICE);
                    break;
                default:
                    break;
            }
        }
        @Override public void setIndex(int value) {this.index = value;}
        /**
         * Code 0 selects POWER_TYPE_SELF and 1 selects POWER_TYPE_USB. Other codes keep the
         * current value.
         */
        @Override public void setPowerType(int type) {
            switch (type) {
                case 0:
                    this.powerType = StorageDevice.PowerType.toInt(StorageDevice.PowerType.POWER_TYPE_SELF);
                    break;
                case 1:
                    this.powerType = StorageDevice.PowerType.toInt(StorageDevice.PowerType.POWER_TYPE_USB);
                    break;
                default:
                    break;
            }
        }
        @Override public void setCount(int value) {this.count = value;}
        @Override public void setEnabled(boolean canOperations) {}
        @Override public void setOffset(int offset) {this.offset = offset;}
        @Override public void accept(Object volume) {
            // Objects that are not Volumes are ignored. Partitions keep the order in which the
            // library reports them.
            if (volume instanceof Volume) entries.add((Volume) volume);
        }
    }

    /** Builds and returns Volume. */
    private static final class PartitionBuilder implements NativeBridge.RecordHandle {
        private int type = 0;
        private String label = null;
        private String uuid = null;
        private String mountPath = null;
        private int flags = 0;
        private long size = 0L;
        private ArrayList<StorageVolume> fileSystems = new ArrayList<>();
        PartitionBuilder() {}
        /**
         * The array snapshot is taken before the list is replaced. The built Volume keeps its own
         * file systems, and the next build starts with an empty list.
         */
        @Override public Object getResult() {
            Volume r = new Volume(this.type, this.label, this.uuid, this.mountPath, this.flags,
                this.size, this.fileSystems.toArray(new StorageVolume[0]));
            fileSystems = new ArrayList<>();
            return r;
        }
        @Override public void setLabel(String label) {this.label = label;}
        /**
         * The name and read-only callbacks are accepted but not stored, since Volume is built
         * without them.
         */
        @Override public void setName(String name) {}
        @Override public void setReadOnly(boolean readOnly) {}
        @Override public void setFlags(int flags) {this.flags = flags;}
        @Override public void setUuid(String uuid) {this.uuid = uuid;}
        @Override public void setSize(long size) {this.size = size;}
        @Override public void setType(int type) {this.type = type;}
        @Override public void setMountPath(String path) {this.mountPath = path;}
        @Override public void accept(Object entry) {
            if (entry instanceof StorageVolume) fileSystems.add((StorageVolume) entry);
        }
    }

    /** Builds and returns StorageVolume. */
    private static final class FileSystemBuilder implements NativeBridge.OptionsHandle {
        private String name = null;
        private long totalSize = 0L;
        private long freeSpace = 0L;
        /**
         * Stays FS_UNKNOWN until setFsType maps a code. Codes outside 0 to 10 keep the current
         * value.
         */
        private int fsType = StorageVolume.FsType.toValue(StorageVolume.FsType.FS_UNKNOWN);
        private boolean readOnly = false;
        private boolean hidden = false;
        private boolean mounted = false;
        private boolean active = false;
        private boolean ready = false;
        FileSystemBuilder() {}
        @Override public Object getResult() {
            // State starts as disabled and changes only if the file system is active or ready.
            // Then mounted gives READ_ONLY or MOUNTED depending on the read-only flag, and
            // unmounted gives HIDDEN or UNMOUNTED depending on the hidden flag. Example: ready,
            // mounted and read-only yields FS_STATE_READ_ONLY. Mounted but neither active nor
            // ready stays disabled.
            int state = StorageVolume.FsState.toValue(StorageVolume.FsState.FS_STATE_DISABLE);
            if (this.active || this.ready) {
                if (this.mounted) {
                    if (this.readOnly)
                        state = StorageVolume.FsState.toValue(StorageVolume.FsState.FS_STATE_READ_ONLY);
                    else
                        state = StorageVolume.FsState.toValue(StorageVolume.FsState.FS_STATE_MOUNTED);
                } else {
                    if (this.hidden)
                        state = StorageVolume.FsState.toValue(StorageVolume.FsState.FS_STATE_HIDDEN);
                    else
                        state = StorageVolume.FsState.toValue(StorageVolume.FsState.FS_STATE_UNMOUNTED);
                }
            }
            // Used space is total minus free. Example: total 1000 and free 300 give used 700. No
            // field is reset here, so a reused builder starts from the previous file system's
            // values.
            return new StorageVolume(this.name, this.totalSize, this.totalSize - this.freeSpace, this.freeSpace, this.fsType, state);
        }
        @Override public void setName(String name) {this.name = name;}
        @Override public void setLabel(String label) {}
        @Override public void setTotalSize(long totalSize) {this.totalSize = totalSize;}
        @Override public void setFreeSpace(long freeSpace) {this.freeSpace = freeSpace;}
        @Override public void setReady(boolean ready) {this.ready = ready;}
        /**
         * Library codes 0 to 10 map in order to FS_NTFS, FS_HFS, FS_FAT, FS_EXFAT, FS_EXTFS,
         * FS_APFS, FS_REFS, FS_BTRFS, FS_XFS, FS_UDF and FS_UNKNOWN.
         */
        @Override public void setFsType(int type) {
            switch (type) {
                case 0:
                    this.fsType = StorageVolume.FsType.toValue(StorageVolume.FsType.FS_NTFS);
                    break;
                case 1:
                    this.fsType = StorageVolume.FsType.toValue(StorageVolume.FsType.FS_HFS);
                    break;
                case 2:
                    this.fsType = StorageVolume.FsType.toValue(StorageVolume.FsType.FS_FAT);
                    break;
                case 3:
                    this.fsType = StorageVolume.FsType.toValue(StorageVolume.FsType.FS_EXFAT);
                    break;
                case 4:
                    this.fsType = StorageVolume.FsType.toValue(StorageVolume.FsType.FS_EXTFS);
                    break;
                case 5:
                    this.fsType = StorageVolume.FsType.toValue(StorageVolume.FsType.FS_APFS);
                    break;
                case 6:
                    this.fsType = StorageVolume.FsType.toValue(StorageVolume.FsType.FS_REFS);
                    break;
                case 7:
                    this.fsType = StorageVolume.FsType.toValue(StorageVolume.FsType.FS_BTRFS);
                    break;
                case 8:
                    this.fsType = StorageVolume.FsType.toValue(StorageVolume.FsType.FS_XFS);
                    break;
                case 9:
                    this.fsType = StorageVolume.FsType.toValue(StorageVolume.FsType.FS_UDF);
                    break;
                case 10:
                    this.fsType = StorageVolume.FsType.toValue(StorageVolume.FsType.FS_UNKNOWN);
                    break;
                default:
                    break;
            }
        }
        @Override public void setFlags(int flags) {}
        @Override public void setReadOnly(boolean readOnly) {this.readOnly = readOnly;}
        @Override public void setHidden(boolean hidden) {this.hidden = hidden;}
        @Override public void setMounted(boolean mounted) {this.mounted = mounted;}
        @Override public void setActive(boolean active) {this.active = active;}
        @Override public void setOwner(String owner) {}
    }

    /** Builds and returns VolumeList. */
    private static final class DeviceListBuilder
                               implements NativeBridge.ReadWriteHandle {
        /**
         * Starts as cantLoadLibrary so that a listing with no reported status still carries an
         * error.
         */
        private StorageError error = StorageError.cantLoadLibrary();
        private ArrayList<StorageDevice> devices = new ArrayList<>();
        DeviceListBuilder() {}
        @Override public Object getResult() {
            // Devices keep their reported order. The list is replaced after each build, so the
            // returned array is not affected by later accepts.
            VolumeList r = new VolumeList(error, devices.toArray(new StorageDevice[0]));
            devices = new ArrayList<>();
            return r;
        }
        @Override public void accept(Object volume) {devices.add((StorageDevice)volume);}
        @Override public void setStatus(int error) {this.error = toResult(error);}
    }

    private static class ProgressAdapter implements NativeBridge.PartHandle {
        ProgressAdapter(ListOptions options) {}
    }

    /** Builds and returns BytesResult. */
    private static class ByteResultBuilder implements NativeBridge.ByteHandle {
        private StorageError error = StorageError.cantLoadLibrary();
        private byte[] data = null;
        ByteResultBuilder() {}
        @Override public Object getResult() {
            // data is the array the library passed to setData, kept by reference. The field is
            // cleared after building, so the next result has null data unless setData is called
            // again.
            BytesResult result = new BytesResult(error, data);
            data = null;
            return result;
        }
        @Override public void setData(byte[] data) {this.data = data;}
        @Override public void setStatus(int error) {this.error = toResult(error);}
    }

    /** Builds and returns StorageError. */
    private static class ErrorResultBuilder implements NativeBridge.ResultHandle {
        private StorageError error = StorageError.cantLoadLibrary();
        /**
         * Nothing is reset, so repeated calls return the last mapped status.
         */
        @Override public Object getResult() {return error;}
        @Override public void setStatus(int error) {this.error = toResult(error);}
    }

    /** Builds and returns VolumeResult. */
    private static class EntryListBuilder implements NativeBridge.StreamHandle {
        private StorageError error = StorageError.cantLoadLibrary();
        private ArrayList<StorageVolume> entries = new ArrayList<>();
        EntryListBuilder() {}
        @Override public Object getResult() {
            // Same snapshot-then-replace pattern as the other list builders. An empty listing
            // still gives an empty array, not null.
            VolumeResult r = new VolumeResult(error, entries.toArray(new StorageVolume[0]));
            entries = new ArrayList<>();
            return r;
        }
        @Override public void accept(Object volume) {
            // Objects of any other type are dropped silently.
            if (volume instanceof StorageVolume) {
                entries.add((StorageVolume)volume);
            }
        }
        @Override public void setStatus(int error) {this.error = toResult(error);}
    }

    /** Builds and returns three Integer’s stored in IntTriple. */
    private static class StatsBuilder implements NativeBridge.CounterHandle {
        private int first = 0;
        private int second = 0;
        private int third = 0;
        StatsBuilder() {}
        @Override public Object getResult() {return new IntTriple(first, second, third);}
        @Override public void setFirst(int value) {this.third = value;}
        @Override public void setSecond(int value) {this.second = value;}
        @Override public void setThird(int value) {this.first = value;}
    }

    /**
     * Immutable holder for the three counters returned by getSpaceStats. Only the third value has
     * a getter here.
     */
    static final class IntTriple extends RecordBase {
        private final int first;
        private final int second;
        private final int third;
        IntTriple(int a, int b, int c) {
            this.first = a;
            this.second = b;
            this.third = c;
        }
        /**
         * Equal only to another IntTriple whose three values match in order. hashCode hashes the
         * same value array, so equal triples hash alike.
         */
        private boolean sameNode(final Object that) {
            return (that != null)
                && (IntTriple.class == that.getClass())
                && (Arrays.equals(this.nodeValues(), ((IntTriple)that).nodeValues()));
        }
        private Object[] nodeValues() {
            // Values are boxed into a fresh array on each call. equals, hashCode and toString all
            // read this array.
            return new Object[] {this.first, this.second, this.third};
        }
        public int getThird() {return third;}
        @Override public final boolean equals(Object that) {return this.sameNode(that);}
        @Override public final int hashCode() {return HashCodeHelper.hash(IntTriple.class, nodeValues());}
        /**
         * Labels the three values a, b and c in the printed form.
         */
        @Override public final String toString() {return ToStringHelper.format(nodeValues(), IntTriple.class, "a;b;c");}
    }

    /** Builds and returns FolderInfo. */
    private static class NodeListBuilder implements NativeBridge.DirectoryHandle {
        private StorageError error = StorageError.cantLoadLibrary();
        private ArrayList<FileInfo> nodes = new ArrayList<>();
        NodeListBuilder() {}
        @Override public Object getResult() {
            // Entries keep the order the library reports them in. An empty listing still returns a
            // FolderInfo with an empty array and the reported error.
            FolderInfo r = new FolderInfo(error, nodes.toArray(new FileInfo[0]));
            nodes = new ArrayList<>();
            return r;
        }
        @Override public void accept(Object value) {
            if (value instanceof FileInfo) {
                nodes.add((FileInfo)value);
            }
        }
        @Override public void setStatus(int error) {this.error = toResult(error);}
    }

    /** Encapsulates attribute state and builds and returns attributesInfo. */
    private static class FileNodeBuilder implements NativeBridge.AttributeHandle {
        private int fileType = FileInfo.FileType.toOrdinal(FileInfo.FileType.FT_UNKNOWN);
        /**
         * These are parallel arrays indexed by enum ordinals. names follows StringField.
         * longValues follows LongField, with flagValues marking which long fields were set.
         * flagsSet holds attribute values by AttributeFlag, with flagsExtra marking which
         * attributes were reported.
         */
        private String[] names = new String[FileInfo.StringField.values().length];
        private long[] longValues = new long[FileInfo.LongField.values().length];
        private boolean[] flagValues = new boolean[FileInfo.LongField.values().length];
        private boolean[] flagsSet = new boolean[FileInfo.AttributeFlag.values().length];
        private boolean[] flagsExtra = new boolean[FileInfo.AttributeFlag.values().length];
        FileNodeBuilder() {}
        @Override public Object getResult() {
            // The arrays are handed to FileInfo and then replaced, so callbacks for the next entry
            // cannot change the FileInfo already built. fileType is not reset and carries over
            // until setFileType is called again.
            FileInfo node = new FileInfo(fileType, longValues, flagValues, flagsSet, flagsExtra, names);
            names = new String[FileInfo.StringField.values().length];
            longValues = new long[FileInfo.LongField.values().length];
            flagValues = new boolean[FileInfo.LongField.values().length];
            flagsSet = new boolean[FileInfo.AttributeFlag.values().length];
            flagsExtra = new boolean[FileInfo.AttributeFlag.values().length];
            return node;
        }
        @Override public void setFileType(int fileType) {
            // Codes 0 to 6 map in order to directory, regular file, symlink, block device, char
            // device, socket and FIFO. Any other code resets the type to FT_UNKNOWN rather than
            // keeping the old value.
            switch (fileType) {
                case 0:
                    this.fileType = FileInfo.FileType.toOrdinal(FileInfo.FileType.FT_DIRECTORY);
                    break;
                case 1:
                    this.fileType = FileInfo.FileType.toOrdinal(FileInfo.FileType.FT_REGULAR_FILE);
                    break;
                case 2:
                    this.fileType = FileInfo.FileType.toOrdinal(FileInfo.FileType.FT_SYMLINK);
                    break;
                case 3:
                    this.fileType = FileInfo.FileType.toOrdinal(FileInfo.FileType.FT_BLOCK_DEVICE);
                    break;
                case 4:
                    this.fileType = FileInfo.FileType.toOrdinal(FileInfo.FileType.FT_CHAR_DEVICE);
                    break;
                case 5:
                    this.fileType = FileInfo.FileType.toOrdinal(FileInfo.FileType.FT_SOCKET);
                    break;
                case 6:
                    this.fileType = FileInfo.FileType.toOrdinal(FileInfo.FileType.FT_FIFO);
                    break;
                default:
                    this.fileType = FileInfo.FileType.toOrdinal(FileInfo.FileType.FT_UNKNOWN);
                    break;
            }
        }
        @Override public void setLinkPath(String value) {names[FileInfo.StringField.LINK_PATH.ordinal()] = value;}
        /**
         * Integer setters widen the value to long and mark the field valid in flagValues. Example:
         * uid 1000 stores 1000L at the PERMISSION_UGM_UID ordinal and sets that flag to true.
         */
        @Override public void setPermissionUid(int value) {longValues[FileInfo.LongField.PERMISSION_UGM_UID.ordinal()] = value; flagValues[FileInfo.LongField.PERMISSION_UGM_UID.ordinal()] = true;}
        @Override public void setPermissionGid(int value) {longValues[FileInfo.LongField.PERMISSION_UGM_GID.ordinal()] = value; flagValues[FileInfo.LongField.PERMISSION_UGM_GID.ordinal()] = true;}
        @Override public void setPermissionMode(int value) {longValues[FileInfo.LongField.PERMISSION_UGM_MODE.ordinal()] = value; flagValues[FileInfo.LongField.PERMISSION_UGM_MODE.ordinal()] = true;}
        /**
         * Callbacks like this store nothing, so no field is marked valid for them.
         */
        @Override public void setUnusedInt(int value) {}
        @Override public void setDeviceId(int value) {longValues[FileInfo.LongField.DEVICE_ID.ordinal()] = value; flagValues[FileInfo.LongField.DEVICE_ID.ordinal()] = true;}
        @Override public void setDeviceType(int value) {longValues[FileInfo.LongField.DEVICE_TYPE.ordinal()] = value; flagValues[FileInfo.LongField.DEVICE_TYPE.ordinal()] = true;}
        @Override public void setUnusedInt2(int value) {}
        @Override public void setName(String value) {names[FileInfo.StringField.FILE_NAME.ordinal()] = value;}
        /**
         * Attribute setters store the value and separately mark it as reported. A reported false
         * therefore differs from an attribute that was never set.
         */
        @Override public void setArchive(boolean value) {flagsSet[FileInfo.AttributeFlag.ARCHIVE.ordinal()] = value; flagsExtra[FileInfo.AttributeFlag.ARCHIVE.ordinal()] = true;}
        @Override public void setHidden(boolean value) {flagsSet[FileInfo.AttributeFlag.HIDDEN.ordinal()] = value; flagsExtra[FileInfo.AttributeFlag.HIDDEN.ordinal()] = true;}
        @Override public void setReadOnly(boolean value) {flagsSet[FileInfo.AttributeFlag.READ_ONLY.ordinal()] = value; flagsExtra[FileInfo.AttributeFlag.READ_ONLY.ordinal()] = true;}
        @Override public void setSystem(boolean value) {flagsSet[FileInfo.AttributeFlag.SYSTEM.ordinal()] = value; flagsExtra[FileInfo.AttributeFlag.SYSTEM.ordinal()] = true;}
        @Override public void setEncrypted(boolean value) {flagsSet[FileInfo.AttributeFlag.ENCRYPTED.ordinal()] = value; flagsExtra[FileInfo.AttributeFlag.ENCRYPTED.ordinal()] = true;}
        @Override public void setCompressed(boolean value) {flagsSet[FileInfo.AttributeFlag.COMPRESSED.ordinal()] = value; flagsExtra[FileInfo.AttributeFlag.COMPRESSED.ordinal()] = true;}
        /**
         * Long setters store the value as given and mark the field valid, the same way as the
         * integer setters.
         */
        @Override public void setTimeCreation(long value) {longValues[FileInfo.LongField.TIME_CREATION.ordinal()] = value; flagValues[FileInfo.LongField.TIME_CREATION.ordinal()] = true;}
        @Override public void setUnusedLong(long value) {}
        @Override public void setTimeChange(long value) {longValues[FileInfo.LongField.TIME_CHANGE.ordinal()] = value; flagValues[FileInfo.LongField.TIME_CHANGE.ordinal()] = true;}
        @Override public void setTimeModification(long value) {longValues[FileInfo.LongField.TIME_MODIFICATION.ordinal()] = value; flagValues[FileInfo.LongField.TIME_MODIFICATION.ordinal()] = true;}
        @Override public void setTimeRef(long value) {longValues[FileInfo.LongField.TIME_REFF.ordinal()] = value; flagValues[FileInfo.LongField.TIME_REFF.ordinal()] = true;}
        @Override public void setUnusedLong2(long value) {}
        @Override public void setSizeFile(long value) {longValues[FileInfo.LongField.SIZE_FILE.ordinal()] = value; flagValues[FileInfo.LongField.SIZE_FILE.ordinal()] = true;}
        @Override public void setSizeValid(long value) {longValues[FileInfo.LongField.SIZE_VALID.ordinal()] = value; flagValues[FileInfo.LongField.SIZE_VALID.ordinal()] = true;}
        @Override public void setSizeAlloc(long value) {longValues[FileInfo.LongField.SIZE_ALLOC.ordinal()] = value; flagValues[FileInfo.LongField.SIZE_ALLOC.ordinal()] = true;}
        @Override public void setSizeTotalAlloc(long value) {longValues[FileInfo.LongField.SIZE_TOTAL_ALLOC.ordinal()] = value; flagValues[FileInfo.LongField.SIZE_TOTAL_ALLOC.ordinal()] = true;}
    }

    /** Exposes a FileInfo to the library; unset values are returned as null. */
    private static final class FileNodeView extends RecordBase
                                                    implements NativeBridge.InfoSource {
        private final FileInfo node;
        /**
         * Holds the FileInfo by reference, so later changes to it are visible through this view.
         */
        private FileNodeView(FileInfo node) {this.node = node;}
        private boolean sameNode(final Object that) {
            return (that != null)
                    && (FileNodeView.class == that.getClass())
                    && (Arrays.equals(this.nodeValues(), ((FileNodeView)that).nodeValues()));
        }
        /**
         * equals and hashCode compare views through the wrapped FileInfo's own equality and hash.
         */
        private Object[] nodeValues() {return new Object[] {this.node};}
        /** Returns the current flag value or null if it is not set. */
        private Boolean getFlag(FileInfo.AttributeFlag flag) {
            return (this.node.isAttributeValid(flag)) ? this.node.getAttribute(flag) : null;
        }
        /** Returns the current value or null if it is not set. */
        private Integer getIntValue(FileInfo.LongField field) {
            // The long is narrowed to int, keeping only the low 32 bits. Example: 4294967301,
            // which is 2^32 + 5, becomes 5.
            return (this.node.isLongValid(field)) ? (Integer) (int) this.node.getLong(field) : null;
        }
        /** Returns the current value or null if it is not set. */
        private Long getLongValue(FileInfo.LongField field) {
            return (this.node.isLongValid(field)) ? (Long) this.node.getLong(field) : null;
        }
        @Override public Integer getCount() {return getIntValue(FileInfo.LongField.PERMISSION_UGM_UID);}
        @Override public Long getOffset() {return getLongValue(FileInfo.LongField.SIZE_ALLOC);}
        @Override public Long getLength() {return getLongValue(FileInfo.LongField.TIME_CHANGE);}
        @Override public final boolean equals(Object that) {return this.sameNode(that);}
        @Override public String getName() {return this.node.getString(FileInfo.StringField.LINK_PATH);}
        @Override public Integer getMode() {return getIntValue(FileInfo.LongField.PERMISSION_UGM_MODE);}
        /**
         * Root, upper-directory, directory and volume entries all report 0. Regular file through
         * FIFO report 1 to 6, the same codes FileNodeBuilder.setFileType reads. Every other type
         * reports 7.
         */
        @Override public Integer getType() {switch (this.node.getType()) {
            case FT_ROOT:
            case FT_UPPER_DIRECTORY:
            case FT_DIRECTORY:
            case FT_VOLUME:
                return 0;
            case FT_REGULAR_FILE: return 1;
            case FT_SYMLINK: return 2;
            case FT_BLOCK_DEVICE: return 3;
            case FT_CHAR_DEVICE: return 4;
            case FT_SOCKET: return 5;
            case FT_FIFO: return 6;
            default: return 7;
        }}
        @Override public Boolean isSystem() {return getFlag(FileInfo.AttributeFlag.SYSTEM);}
        @Override public final int hashCode() {return HashCodeHelper.hash(FileNodeView.class, this.nodeValues());}
        @Override public Integer getFlags() {return getIntValue(FileInfo.LongField.DEVICE_ID);}
        @Override public Boolean isHidden() {return getFlag(FileInfo.AttributeFlag.ARCHIVE);}
        @Override public Long getTime() {return getLongValue(FileInfo.LongField.TIME_CREATION);}
        @Override public Boolean isArchive() {return getFlag(FileInfo.AttributeFlag.READ_ONLY);}
        @Override public Integer getAttributes() {return getIntValue(FileInfo.LongField.PERMISSION_UGM_GID);}
        @Override public Long getCreated() {return getLongValue(FileInfo.LongField.TIME_MODIFICATION);}
        @Override public Long getModified() {return getLongValue(FileInfo.LongField.TIME_REFF);}
        /**
         * Always null, so no access time is passed to the library through this view.
         */
        @Override public Long getAccessed() {return null;}
        @Override public final String toString() {return ToStringHelper.format(this.nodeValues(), FileNodeView.class, "a");}
        @Override public Long getChanged() {return getLongValue(FileInfo.LongField.SIZE_FILE);}
        @Override public Boolean isReadOnly() {return getFlag(FileInfo.AttributeFlag.HIDDEN);}
    }

    /** Builds and returns DataResult. */
    private static class BufferResultBuilder implements NativeBridge.BufferHandle {
        /**
         * Starts as cantLoadLibrary with position 0. A call that reports nothing yields that error
         * and a zero count.
         */
        private StorageError error = StorageError.cantLoadLibrary();
        private int position = 0;
        @Override public Object getResult() {return new DataResult(error, position);}
        @Override public void setPosition(int position) {this.position = position;}
        @Override public void setStatus(int error) {this.error = toResult(error);}
    }
}
