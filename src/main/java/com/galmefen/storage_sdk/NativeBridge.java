/*
 * Routes storage operations to the native method n(int, Object...). An integer code picks the
 * operation, and paths, boxed values, callback constants and caller handles are passed in a fixed
 * slot order that the native side reads. The native side answers by calling the private n(Object,
 * Object[]) with one of the NativeFunction constants. That constant casts the slots, fills the
 * handle interfaces declared below, and hands each built result to a sink handle. When loaded is
 * false, operations that take a status handle set -1 on it and return its result, checkVersion
 * returns false, and unmount and lockFile do nothing.
 */
package com.galmefen.storage_sdk;

import java.nio.Buffer;

final class NativeBridge {

    /**
     * Completion callback passed to most operations. Slot 0 is the ResultHandle and slot 1 an
     * Integer status; it stores the status and returns the handle's result to the native caller.
     */
    private static final NativeFunction seekReturn = new NativeFunction() {
        @Override
        public Object call(Object[] objects) {
            ((ResultHandle)objects[0]).setStatus(((Integer)objects[1]));
            return ((ResultHandle)objects[0]).getResult();
        }
    };

    /**
     * Returns slot 0's current result and leaves its status unchanged.
     */
    private static final NativeFunction getValue = new NativeFunction() {

        @Override
        public Object call(Object[] objects) {
            return ((ResultHandle)objects[0]).getResult();
        }
    };

    /**
     * Slots 1 to 3 are set in first, second, third order before the result is read. A null in any
     * of them throws NullPointerException when unboxed.
     */
    private static final NativeFunction applyCounters = new NativeFunction() {

        @Override
        public Object call(Object[] objects) {
            CounterHandle counters = ((CounterHandle)objects[0]);
            counters.setFirst((Integer)objects[1]);
            counters.setSecond((Integer)objects[2]);
            counters.setThird((Integer)objects[3]);
            return counters.getResult();
        }
    };

    /**
     * Makes the same status update as seekReturn but returns null instead of the handle's result.
     */
    private static final NativeFunction setPosition = new NativeFunction() {
        @Override
        public Object call(Object[] args) {
            ((ResultHandle)args[0]).setStatus(((Integer)args[1]));
            return null;
        }
    };

    /**
     * Slot 1 goes to FlagHandle.setPosition. BufferHandle is the FlagHandle here, and it follows
     * setFlag in every read and write call.
     */
    private static final NativeFunction setFlag = new NativeFunction() {
        @Override
        public Object call(Object[] objects) {
            ((FlagHandle)objects[0]).setPosition(((Integer)objects[1]));
            return null;
        }
    };

    /**
     * Fills one RecordHandle from slots 1 to 8 and gives its result to the ValueWriter in slot 9;
     * EntryHandle is a ValueWriter, so it can collect them. Slot 8 becomes false unless it is
     * Boolean.TRUE, while a null Long or Integer slot throws on unboxing.
     */
    private static final NativeFunction applyRecord = new NativeFunction() {

        @Override
        public Object call(Object[] arguments) {
            RecordHandle handle = ((RecordHandle)arguments[0]);
            handle.setLabel(((String)arguments[1]));
            handle.setName(((String)arguments[2]));
            handle.setUuid(((String)arguments[3]));
            handle.setMountPath(((String)arguments[4]));
            handle.setSize(((Long)arguments[5]));
            handle.setType(((Integer)arguments[6]));
            handle.setFlags(((Integer)arguments[7]));
            handle.setReadOnly(Boolean.TRUE.equals(arguments[8]));
            ((ValueWriter)arguments[9]).accept(handle.getResult());
            return null;
        }
    };

    /**
     * Fills one EntryHandle from slots 1 to 7 and passes the result to the ObjectSink in slot 8, a
     * role ReadWriteHandle can take. Slot 3 becomes false unless it is Boolean.TRUE.
     */
    private static final NativeFunction applyEntry = new NativeFunction() {

        @Override
        public Object call(Object[] arguments) {
            EntryHandle handle = ((EntryHandle)arguments[0]);
            handle.setName(((String)arguments[1]));
            handle.setDeviceType(((Integer)arguments[2]));
            handle.setEnabled(Boolean.TRUE.equals(arguments[3]));
            handle.setIndex(((Integer)arguments[4]));
            handle.setCount(((Integer)arguments[5]));
            handle.setOffset(((Integer)arguments[6]));
            handle.setPowerType(((Integer)arguments[7]));
            ((ObjectSink)arguments[8]).accept(handle.getResult());
            return null;
        }
    };

    /**
     * Fills one OptionsHandle from slots 1 to 12 and passes the result to the FinishHandle in slot
     * 13. Both StreamHandle and RecordHandle are FinishHandles, so either can receive file
     * systems.
     */
    private static final NativeFunction applyOptions = new NativeFunction() {
        @Override
        public Object call(Object[] arguments) {
            OptionsHandle handle = ((OptionsHandle)arguments[0]);
            handle.setFsType(((Integer)arguments[1]));
            handle.setTotalSize(((Long)arguments[2]));
            handle.setFreeSpace(((Long)arguments[3]));
            handle.setFlags(((Integer)arguments[4]));
            handle.setName(((String)arguments[5]));
            handle.setLabel(((String)arguments[6]));
            handle.setOwner(((String)arguments[7]));
            handle.setReadOnly(Boolean.TRUE.equals(arguments[8]));
            handle.setHidden(Boolean.TRUE.equals(arguments[9]));
            handle.setMounted(Boolean.TRUE.equals(arguments[10]));
            handle.setActive(Boolean.TRUE.equals(arguments[11]));
            handle.setReady(Boolean.TRUE.equals(arguments[12]));
            ((FinishHandle)arguments[13]).accept(handle.getResult());
            return null;
        }
    };

    /**
     * Fills one AttributeHandle from slots 1 to 26 and passes the result to the ObjectWriter in
     * slot 27, which DirectoryHandle is. Unlike the other callbacks, the six booleans in slots 21
     * to 26 are cast and unboxed directly, so none of them may be null.
     */
    private static final NativeFunction applyProperties = new NativeFunction() {

        @Override
        public Object call(Object[] objects) {
            AttributeHandle handle = ((AttributeHandle)objects[0]);
            handle.setFileType(((Integer)objects[1]));
            handle.setName(((String)objects[2]));
            handle.setLinkPath(((String)objects[3]));
            handle.setTimeCreation(((Long)objects[4]));
            handle.setPermissionUid(((Integer)objects[5]));
            handle.setPermissionMode(((Integer)objects[6]));
            handle.setDeviceId(((Integer)objects[7]));
            handle.setPermissionGid(((Integer)objects[8]));
            handle.setTimeChange(((Long)objects[9]));
            handle.setTimeModification(((Long)objects[10]));
            handle.setTimeRef(((Long)objects[11]));
            handle.setSizeFile(((Long)objects[12]));
            handle.setSizeValid(((Long)objects[13]));
            handle.setSizeAlloc(((Long)objects[14]));
            handle.setSizeTotalAlloc(((Long)objects[15]));
            handle.setUnusedLong(((Long)objects[16]));
            handle.setUnusedLong2(((Long)objects[17]));
            handle.setDeviceType(((Integer)objects[18]));
            handle.setUnusedInt(((Integer)objects[19]));
            handle.setUnusedInt2(((Integer)objects[20]));
            handle.setHidden((Boolean)objects[21]);
            handle.setSystem((Boolean)objects[22]);
            handle.setEncrypted((Boolean)objects[23]);
            handle.setCompressed((Boolean)objects[24]);
            handle.setReadOnly((Boolean)objects[25]);
            handle.setArchive((Boolean)objects[26]);
            ((ObjectWriter)objects[27]).accept(handle.getResult());
            return null;
        }
    };

    /**
     * Every operation checks this before calling native code. It is set once in the static block
     * and never changes afterwards.
     */
    private static final boolean loaded;

    static {
        // Stays null when loadLibrary throws UnsatisfiedLinkError, which makes loaded false. Any
        // other throwable from loading or the call is not caught and fails class initialization.
        Object result = null;
        try {
            System.loadLibrary("native_sdk");
            // initialization call; the library answers TRUE when it is usable
            result = n(1, 538447890);
        } catch (UnsatisfiedLinkError e) {
            // library unavailable: every call falls back to the error result
        }
        // A null or any answer other than Boolean.TRUE gives false.
        loaded = Boolean.TRUE.equals(result);
    }

    // Called back from native code by name: runs the given callback with its arguments.
    private static Object n(Object handler, Object[] arguments) {
        // The handler must be one of the NativeFunction constants; anything else throws
        // ClassCastException here.
        return ((NativeFunction)handler).call(arguments);
    }

    /**
     * Primitive arguments are autoboxed into the varargs array, so ints arrive as Integer, longs
     * as Long and booleans as Boolean.
     */
    private static native Object n(int code, Object... arguments);

    /**
     * Hands the byte array in slot 1 to the ByteHandle in slot 0 and returns null. It is passed by
     * readLink, readPart and readFully.
     */
    private static final NativeFunction applyBytes = new NativeFunction() {
        @Override
        public Object call(Object[] objects) {
            ((ByteHandle)objects[0]).setData(((byte[])objects[1]));
            return null;
        }
    };

    static Object checkAccess(String path, int mode, ResultHandle result) {
        if (loaded) {
            // Code 17: path and mode first, then seekReturn and the handle it completes.
            return n(17, path, mode, seekReturn, result);
        } else {
            result.setStatus(-1);
            return result.getResult();
        }
    }

    static boolean checkVersion(int generation, int major, int minor) {
        if (loaded) {
            // Code 2. Any answer other than Boolean.TRUE counts as false.
            return Boolean.TRUE.equals(n(2, generation, major, minor));
        }
        return false;
    }

    static Object removeItem(String path, ResultHandle result) {
        if (loaded) {
            // Code 23, with the same path, seekReturn, handle layout as flush (code 12) and
            // closeFile (code 24).
            return n(23, path, seekReturn, result);
        } else {
            result.setStatus(-1);
            return result.getResult();
        }
    }

    static Object listDirectory(String path, DirectoryHandle handle, AttributeHandle listener) {
        if (loaded) {
            // Code 18. The four callbacks come first, then the DirectoryHandle that
            // applyProperties writes results to, then the AttributeHandle that applyProperties
            // fills.
            return n(18, path, seekReturn, setPosition, getValue, applyProperties, handle, listener);
        } else {
            handle.setStatus(-1);
            return handle.getResult();
        }
    }

    static Object renameItem(String path, String name, ResultHandle result) {
        if (loaded) {
            // Code 11: path, then new name, then the callback, the same order moveItem uses for
            // its two paths.
            return n(11, path, name, seekReturn, result);
        } else {
            result.setStatus(-1);
            return result.getResult();
        }
    }

    static Object listFileSystemsOfDevice(String path, StreamHandle handle, OptionsHandle options) {
        if (loaded) {
            // Code 13. Callbacks and handles are ordered as in listFileSystemsOfPath.
            return n(13, path, seekReturn, setPosition, getValue, applyOptions, handle, options);
        } else {
            handle.setStatus(-1);
            return handle.getResult();
        }
    }

    /**
     * The byte[] and Buffer variants use different codes. The callback and handle order after data
     * is shared with both write variants.
     */
    static Object readBytes(String path, long position, int offset, int length, byte[] data, BufferHandle handle) {
        if (loaded) {
            // Code 25. BufferHandle is both the ResultHandle the status callbacks need and the
            // FlagHandle setFlag needs, so one object serves all of them.
            return n(25, path, position, offset, length, data, seekReturn, setPosition, getValue, setFlag, handle);
        } else {
            handle.setStatus(-1);
            return handle.getResult();
        }
    }

    static Object readBuffer(String path, long position, int offset, int length, Buffer data, BufferHandle handle) {
        if (loaded) {
            // Code 26. Offset and length go with the Buffer just as they go with the array in
            // readBytes.
            return n(26, path, position, offset, length, data, seekReturn, setPosition, getValue, setFlag, handle);
        } else {
            handle.setStatus(-1);
            return handle.getResult();
        }
    }

    static Object writeBytes(String path, long position, int offset, int length, byte[] data, BufferHandle handle) {
        if (loaded) {
            // Code 27. The arguments match readBytes apart from the code.
            return n(27, path, position, offset, length, data, seekReturn, setPosition, getValue, setFlag, handle);
        } else {
            handle.setStatus(-1);
            return handle.getResult();
        }
    }

    static Object writeBuffer(String path, long position, int offset, int length, Buffer data, BufferHandle handle) {
        if (loaded) {
            // Code 28. The arguments match readBuffer apart from the code.
            return n(28, path, position, offset, length, data, seekReturn, setPosition, getValue, setFlag, handle);
        } else {
            handle.setStatus(-1);
            return handle.getResult();
        }
    }

    static void unmount(String path) {
        if (loaded) {
            // Code 8. The native answer is ignored.
            n(8, path);
        }
    }

    static void lockFile(String path) {
        if (loaded) {
            // Code 9. Like unmount, it returns nothing and sets no status.
            n(9, path);
        }
    }

    static Object getCounters(CounterHandle counters) {
        if (loaded) {
            // Code 30, with applyCounters ahead of the handle it fills. CounterHandle has no
            // status, so the fallback returns its result without any setter having run.
            return n(30, applyCounters, counters);
        }
        return counters.getResult();
    }

    static Object getDevices(String path, ReadWriteHandle readWriteHandle, EntryHandle entryHandle, RecordHandle recordHandle, OptionsHandle options) {
        if (loaded) {
            Object devices;
            // Order: path; seekReturn, setPosition and getValue; applyEntry, applyRecord and
            // applyOptions; readWriteHandle for status; then the entry, record and options
            // handles, in the same order as the three fill callbacks.
            Object[] objects = new Object[]{
              path,
              seekReturn,
              setPosition,
              getValue,
              applyEntry,
              applyRecord,
              applyOptions,
              readWriteHandle,
              entryHandle,
              recordHandle,
              options,
            };
            // Code 4. Whatever native returns, null included, is handed back to the caller.
            devices = n(4, objects);
            if (devices != null) {
                return devices;
            }
            return null;
        } else {
            // Only the top-level handle gets the -1 status. The entry, record and options handles
            // are left untouched.
            readWriteHandle.setStatus(-1);
            return readWriteHandle.getResult();
        }
    }

    static Object flush(String path, ResultHandle result) {
        if (loaded) {
            return n(12, path, seekReturn, result);
        } else {
            result.setStatus(-1);
            return result.getResult();
        }
    }

    static Object readLink(String path, PartHandle partHandle, ByteHandle byteHandle) {
        if (loaded) {
            // Code 16. PartHandle comes right after the path, ahead of the callbacks, and the
            // ByteHandle that applyBytes fills comes last.
            return n(16, path, partHandle, seekReturn, setPosition, getValue, applyBytes, byteHandle);
        } else {
            byteHandle.setStatus(-1);
            return byteHandle.getResult();
        }
    }

    static Object readPart(String path, PartHandle partHandle, ByteHandle byteHandle) {
        if (loaded) {
            // Code 7, with the same layout as readLink.
            return n(7, path, partHandle, seekReturn, setPosition, getValue, applyBytes, byteHandle);
        } else {
            byteHandle.setStatus(-1);
            return byteHandle.getResult();
        }
    }

    static Object closeFile(String path, ResultHandle result) {
        if (loaded) {
            return n(24, path, seekReturn, result);
        } else {
            result.setStatus(-1);
            return result.getResult();
        }
    }

    /**
     * Same callback and handle layout as getDevices, without a leading path.
     */
    static Object listDevices(ReadWriteHandle readWriteHandle, EntryHandle entryHandle, RecordHandle recordHandle, OptionsHandle options) {
        if (loaded) {
            Object devices;
            Object[] objects = new Object[]{
              seekReturn,
              setPosition,
              getValue,
              applyEntry,
              applyRecord,
              applyOptions,
              readWriteHandle,
              entryHandle,
              recordHandle,
              options,
            };
            // Code 5. The array is the getDevices array without the path, so every slot is one
            // position lower.
            devices = n(5, objects);
            if (devices != null) {
                return devices;
            }
            return null;
        } else {
            readWriteHandle.setStatus(-1);
            return readWriteHandle.getResult();
        }
    }

    static Object readFully(String path, PartHandle partHandle, ByteHandle byteHandle) {
        if (loaded) {
            // Sends the same code 16 and the same argument layout as readLink.
            return n(16, path, partHandle, seekReturn, setPosition, getValue, applyBytes, byteHandle);
        } else {
            byteHandle.setStatus(-1);
            return byteHandle.getResult();
        }
    }

    /**
     * Every InfoSource getter runs before the native call, and boxed nulls are passed through as
     * nulls. This call also sends type and flags ahead of the fields setAttributes sends.
     */
    static Object createItem(String path, InfoSource infoSource, ResultHandle result) {
        if (loaded) {
            // Code 19. After type and flags come the fifteen values setAttributes also sends, in
            // the same order, then seekReturn and the handle.
            return n(19, path,
                    infoSource.getType(), infoSource.getFlags(), infoSource.getTime(), infoSource.getCreated(),
                    infoSource.getModified(), infoSource.getLength(), infoSource.getAccessed(), infoSource.getChanged(),
                    infoSource.getOffset(), infoSource.getCount(), infoSource.getAttributes(), infoSource.getMode(),
                    infoSource.getName(), infoSource.isReadOnly(), infoSource.isHidden(), infoSource.isSystem(),
                    infoSource.isArchive(), seekReturn, result);
        } else {
            // The fallback reads no InfoSource getters.
            result.setStatus(-1);
            return result.getResult();
        }
    }

    static Object setAttributes(String path, InfoSource infoSource, ResultHandle result) {
        if (loaded) {
            // Code 22: fifteen InfoSource values from getTime to isArchive, each of which may be
            // null, then seekReturn and the handle.
            return n(22, path,
                    infoSource.getTime(), infoSource.getCreated(), infoSource.getModified(), infoSource.getLength(),
                    infoSource.getAccessed(), infoSource.getChanged(), infoSource.getOffset(), infoSource.getCount(),
                    infoSource.getAttributes(), infoSource.getMode(), infoSource.getName(), infoSource.isReadOnly(),
                    infoSource.isHidden(), infoSource.isSystem(), infoSource.isArchive(), seekReturn, result);
        } else {
            result.setStatus(-1);
            return result.getResult();
        }
    }

    static Object getEntryInfo(String path, ResultHandle handle, AttributeHandle listener) {
        if (loaded) {
            // Code 21. The layout matches listDirectory, with a plain ResultHandle in place of the
            // DirectoryHandle.
            return n(21, path, seekReturn, setPosition, getValue, applyProperties, handle, listener);
        } else {
            handle.setStatus(-1);
            return handle.getResult();
        }
    }

    /**
     * The flags Integer sits right after the path, so every callback slot is shifted by one
     * compared with detachDevice.
     */
    static Object attachDevice(String path, int flags, ReadWriteHandle readWriteHandle, EntryHandle entryHandle, RecordHandle recordHandle, OptionsHandle handle) {
        if (loaded) {
            Object n;
            Object[] objects = new Object[]{path, flags, seekReturn, setPosition, getValue, applyEntry, applyRecord, applyOptions, readWriteHandle, entryHandle, recordHandle, handle};
            // Code 3. After path and flags the layout matches getDevices.
            n = n(3, objects);
            if (n != null) {
                return n;
            }
            return null;
        } else {
            readWriteHandle.setStatus(-1);
            return readWriteHandle.getResult();
        }
    }

    static Object detachDevice(String path, ReadWriteHandle handle, EntryHandle entryHandle, RecordHandle recordHandle, OptionsHandle options) {
        if (loaded) {
            Object n;
            Object[] objects = new Object[]{path, seekReturn, setPosition, getValue, applyEntry, applyRecord, applyOptions, handle, entryHandle, recordHandle, options};
            // Code 6. The layout matches getDevices.
            n = n(6, objects);
            if (n != null) {
                return n;
            }
            return null;
        } else {
            handle.setStatus(-1);
            return handle.getResult();
        }
    }

    static Object listFileSystems(StreamHandle handle, OptionsHandle options, boolean waitForUpdate) {
        if (loaded) {
            // Code 15. There is no path, and waitForUpdate is the last slot, after the handles.
            return n(15, seekReturn, setPosition, getValue, applyOptions, handle, options, Boolean.valueOf(waitForUpdate));
        } else {
            handle.setStatus(-1);
            return handle.getResult();
        }
    }

    static Object mount(String path, int flags, String password, StreamHandle handle, OptionsHandle options) {
        if (loaded) {
            // Code 10. Flags and password follow the path, then the same callbacks and handles as
            // the other file system listings.
            return n(10, path, flags, password, seekReturn, setPosition, getValue, applyOptions, handle, options);
        } else {
            handle.setStatus(-1);
            return handle.getResult();
        }
    }

    static Object moveItem(String from, String to, ResultHandle result) {
        if (loaded) {
            // Code 20: source path, then destination path.
            return n(20, from, to, seekReturn, result);
        } else {
            result.setStatus(-1);
            return result.getResult();
        }
    }

    static Object listFileSystemsOfPath(String path, StreamHandle handle, OptionsHandle options) {
        if (loaded) {
            // Code 14.
            return n(14, path, seekReturn, setPosition, getValue, applyOptions, handle, options);
        } else {
            handle.setStatus(-1);
            return handle.getResult();
        }
    }

    /**
     * Shape of every callback constant. Native code reaches these through n(Object, Object[]).
     */
    private interface NativeFunction {
        Object call(Object[] objects);
    }

    /**
     * Fed by setFlag.
     */
    interface FlagHandle {
        void setPosition(int position);
    }

    /**
     * Fed by applyBytes.
     */
    interface ByteWriter {
        void setData(byte[] data);
    }

    /**
     * Receives each device result from applyEntry.
     */
    interface ObjectSink {
        void accept(Object object);
    }

    /**
     * Receives each file system result from applyOptions.
     */
    interface FinishHandle {
        void accept(Object data);
    }

    /** One file system (applyOptions slots 1-12). */
    interface OptionsHandle {
        void setFsType(int type);

        void setTotalSize(long totalSize);

        void setFreeSpace(long freeSpace);

        void setFlags(int flags);

        void setName(String name);

        void setLabel(String label);

        void setOwner(String owner);

        void setReadOnly(boolean readOnly);

        void setHidden(boolean hidden);

        void setMounted(boolean mounted);

        void setActive(boolean active);

        void setReady(boolean ready);

        Object getResult();
    }

    /**
     * Has no methods. readLink, readPart and readFully only carry it through to native code.
     */
    interface PartHandle {
    }

    /**
     * Receives each partition result from applyRecord.
     */
    interface ValueWriter {
        void accept(Object result);
    }

    /**
     * Receives each file entry result from applyProperties.
     */
    interface ObjectWriter {
        void accept(Object result);
    }

    /**
     * These composite handles let one object take the status from seekReturn or setPosition and
     * also the items or data its operation produces.
     */
    interface ReadWriteHandle extends ResultHandle, ObjectSink {
    }

    interface BufferHandle extends ResultHandle, FlagHandle {
    }

    /**
     * -1 is the status every fallback path writes when the library is unavailable.
     */
    interface ResultHandle {
        Object getResult();

        void setStatus(int status);
    }

    interface DirectoryHandle extends ResultHandle, ObjectWriter {
    }

    interface StreamHandle extends ResultHandle, FinishHandle {
    }

    interface ByteHandle extends ResultHandle, ByteWriter {
    }

    /** One file entry (applyProperties slots 1-26). */
    interface AttributeHandle {
        void setFileType(int fileType);

        void setName(String name);

        void setLinkPath(String linkPath);

        void setTimeCreation(long value);

        void setPermissionUid(int value);

        void setPermissionMode(int value);

        void setDeviceId(int value);

        void setPermissionGid(int value);

        void setTimeChange(long value);

        void setTimeModification(long value);

        void setTimeRef(long value);

        void setSizeFile(long value);

        void setSizeValid(long value);

        void setSizeAlloc(long value);

        void setSizeTotalAlloc(long value);

        void setUnusedLong(long value);

        void setUnusedLong2(long value);

        void setDeviceType(int value);

        void setUnusedInt(int value);

        void setUnusedInt2(int value);

        void setHidden(boolean value);

        void setSystem(boolean value);

        void setEncrypted(boolean value);

        void setCompressed(boolean value);

        void setReadOnly(boolean value);

        void setArchive(boolean value);

        Object getResult();
    }

    /**
     * applyCounters calls these setters in first, second, third order, not in the order declared
     * here.
     */
    interface CounterHandle {

        void setThird(int third);

        void setSecond(int second);

        void setFirst(int first);

        Object getResult();
    }

    /** One partition (applyRecord slots 1-8). */
    interface RecordHandle extends NativeBridge.FinishHandle {
        void setLabel(String label);

        void setName(String name);

        void setUuid(String uuid);

        void setMountPath(String path);

        void setSize(long size);

        void setType(int type);

        void setFlags(int flags);

        void setReadOnly(boolean readOnly);

        Object getResult();
    }

    /** One device (applyEntry slots 1-7). */
    interface EntryHandle extends ValueWriter {
        void setName(String name);

        void setDeviceType(int type);

        void setEnabled(boolean enabled);

        void setIndex(int value);

        void setCount(int value);

        void setOffset(int offset);

        void setPowerType(int type);

        Object getResult();
    }

    /**
     * The getters return boxed types so null can be sent for any value. createItem and
     * setAttributes call them in their own fixed order, not in declaration order.
     */
    interface InfoSource {
        Integer getMode();

        Long getAccessed();

        Integer getType();

        Long getChanged();

        Long getOffset();

        Boolean isReadOnly();

        Integer getFlags();

        Long getCreated();

        Long getLength();

        Long getModified();

        Boolean isHidden();

        Long getTime();

        Boolean isArchive();

        Boolean isSystem();

        Integer getCount();

        Integer getAttributes();

        String getName();
    }
}
