// Stand-in for the storage driver library native_sdk behind com.galmefen.storage_sdk.NativeBridge (its one
// entry n(int, Object...)): the USB drive and its file-system driver. Each attached device is backed by a
// folder of this machine (the one given by insert(name, folder), a device named by a folder path, or else the
// folder of the system property "usb.drive") and holds one partition with one file system, labelled
// usb1, usb2, ..., of the type that the system property "usb.fs" names when the device is attached (ntfs,
// the default, hfs, fat32, exfat, extfs, apfs, refs, btrfs, xfs, udf). SDK paths "/<label>/a/b" name files
// under the folder while the file system is mounted.
// Every op does its work there and answers through NativeBridge's callbacks and status codes, as the slot
// table below says.
package drive;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Slot table (what the driver sends through NativeBridge's callbacks; NativeBridge.apply* reads the same):
 * <pre>
 * applyOptions    one file system: [h, Integer fsType, Long total, Long free, Integer flags, String name(label),
 *                 String label, String owner, Boolean readOnly, Boolean hidden, Boolean mounted, Boolean active,
 *                 Boolean ready, parent]
 * applyRecord     one partition:   [h, String label, String name, String uuid, String mountPath, Long size,
 *                 Integer type, Integer flags, Boolean readOnly, parent]
 * applyEntry      one device:      [h, String name, Integer type (2 USB, 1 FILE), Boolean enabled, Integer vendorId,
 *                 Integer productId, Integer flags, Integer powerType (0 self, 1 USB), parent]
 * applyProperties one file entry:  [h, Integer type (0 dir, 1 file), String name, String linkPath, Long created,
 *                 Integer uid, Integer mode, Integer deviceId, Integer gid, Long changed, Long modified, Long accessed,
 *                 Long size, Long validSize, Long allocated, Long totalAllocated, Long 0, Long 0, Integer deviceType,
 *                 Integer 0, Integer 0, Boolean hidden, system, encrypted, compressed, readOnly, archive, parent]
 * applyCounters   [h, Integer mounted file systems, Integer devices, Integer 0]
 * </pre>
 * Status codes: 0 ok, 1 invalid argument or another volume, 2 not found, 3 exists, 6 access denied,
 * 9 read-only volume, 10 no space, 11 not supported, 12 not a directory, 14 not empty, 15 I/O error.
 */
@Implements(className = "com.galmefen.storage_sdk.NativeBridge", isInAndroidSdk = false)
public class ShadowNativeBridge {

    static final int OK = 0, INVALID = 1, NOT_FOUND = 2, EXISTS = 3, DENIED = 6, READ_ONLY = 9,
            NOT_SUPPORTED = 11, NOT_DIR = 12, NOT_EMPTY = 14, IO = 15;

    /** File-system names in the order of their codes (StorageBridge's setFsType). */
    private static final List<String> FS_TYPES =
            List.of("ntfs", "hfs", "fat32", "exfat", "extfs", "apfs", "refs", "btrfs", "xfs", "udf");

    /** One attached device: its backing folder and its one file system. */
    static final class Device {
        final String name;
        final int type;
        final File folder;
        /**
         * The type follows the usb.fs property at attach time, not the data on a disk as a real
         * driver reads it; a name outside FS_TYPES gives -1, which emitFileSystem sends as 10.
         */
        final int fsType = FS_TYPES.indexOf(System.getProperty("usb.fs", "ntfs").toLowerCase());
        String label;
        int mode; // 0 not mounted, 1 read-only, 2 read/write

        Device(String name, int type, File folder, String label) {
            this.name = name;
            this.type = type;
            this.folder = folder;
            this.label = label;
        }
    }

    private static final Object lock = new Object();
    private static final Map<String, File> inserted = new LinkedHashMap<>();
    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static int nextLabel = 1;

    /** Backs the device called name (a USB device name or an image path) by folder. */
    public static void insert(String name, File folder) {
        synchronized (lock) {
            inserted.put(name, folder.getAbsoluteFile());
        }
    }

    /** Forgets every device and backing folder (between tests). */
    public static void reset() {
        synchronized (lock) {
            inserted.clear();
            devices.clear();
            nextLabel = 1;
        }
    }

    @Implementation
    protected static Object n(int code, Object... a) {
        synchronized (lock) {
            switch (code) {
                case 1: return Integer.valueOf(0x20181012).equals(a[0]);
                case 2: return Integer.valueOf(8).equals(a[0]);
                case 3: return attach((String) a[0], a);
                case 4: return listDevices((String) a[0], a, 1);
                case 5: return listDevices(null, a, 0);
                case 6: return detach((String) a[0], a);
                case 7: case 16: return blob(a);
                case 8: unmount((String) a[0]); return null;
                case 9: return null;
                case 10: return mount((String) a[0], (Integer) a[1], a);
                case 11: return done(a[2], a[3], label((String) a[0], (String) a[1]));
                case 12: return done(a[1], a[2], flush((String) a[0]));
                case 13: return fileSystems(a, 1, deviceOf((String) a[0]));
                case 14: return fileSystems(a, 1, volumeOf((String) a[0]));
                case 15: return fileSystems(a, 0, null);
                case 17: return done(a[2], a[3], access((String) a[0], (Integer) a[1]));
                case 18: return list((String) a[0], a, true);
                case 19: return done(a[18], a[19], create((String) a[0], a));
                case 20: return done(a[2], a[3], rename((String) a[0], (String) a[1]));
                case 21: return list((String) a[0], a, false);
                case 22: return done(a[16], a[17], setAttributes((String) a[0], a, 0));
                case 23: return done(a[1], a[2], delete((String) a[0]));
                case 24: return done(a[1], a[2], close((String) a[0]));
                case 25: case 26: return transfer(a, false);
                case 27: case 28: return transfer(a, true);
                case 30: return up(a[0], a[1], mountedCount(), devices.size(), 0);
                default: return null;
            }
        }
    }

    // ---- upcalls -------------------------------------------------------------------------------

    private static Object up(Object handler, Object... args) {
        try {
            Class<?> bridge = Class.forName("com.galmefen.storage_sdk.NativeBridge", false, ShadowNativeBridge.class.getClassLoader());
            return ReflectionHelpers.callStaticMethod(bridge, "n",
                    ClassParameter.from(Object.class, handler), ClassParameter.from(Object[].class, args));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends an op: seekReturn(handle, status) gives the op's result. */
    private static Object done(Object seekReturn, Object handle, int status) {
        return up(seekReturn, handle, status);
    }

    // ---- devices and file systems ----------------------------------------------------------------

    private static File folderFor(String name) {
        File folder = inserted.get(name);
        if (folder == null && new File(name).isDirectory()) {
            folder = new File(name).getAbsoluteFile();
        }
        if (folder == null && System.getProperty("usb.drive") != null) {
            folder = new File(System.getProperty("usb.drive")).getAbsoluteFile();
        }
        return folder;
    }

    private static int mountedCount() {
        int count = 0;
        for (Device d : devices.values()) {
            if (d.mode != 0) count++;
        }
        return count;
    }

    /** Emits one file system to parent (a partition or a volume list). */
    private static void emitFileSystem(Object applyOptions, Object handle, Object parent, Device d) {
        long total = d.folder.getTotalSpace();
        long free = d.folder.getUsableSpace();
        up(applyOptions, handle, d.fsType < 0 ? 10 : d.fsType, total, free, 0, d.label, d.label, "",
                d.mode == 1, false, d.mode != 0, true, true, parent);
    }

    /** Emits the device tree (file system, partition, device) to the device list or probe builder. */
    private static void emitDevice(Object[] a, int base, Device d) {
        Object applyEntry = a[base + 3], applyRecord = a[base + 4], applyOptions = a[base + 5];
        Object root = a[base + 6], entry = a[base + 7], record = a[base + 8], options = a[base + 9];
        emitFileSystem(applyOptions, options, record, d);
        up(applyRecord, record, d.label, d.label, "", "", d.folder.getTotalSpace(), 7, 0, d.mode == 1, entry);
        // Every device reports the same vendor and product ids, enabled and USB-powered, whatever
        // name it was attached under.
        up(applyEntry, entry, d.name, d.type, true, 0x0781, 0x5581, 0, 1, root);
    }

    private static Object attach(String name, Object[] a) {
        // [name, fd, seekReturn, setPosition, getValue, applyEntry, applyRecord, applyOptions, root, entry, record, options]
        if (devices.containsKey(name)) {
            return done(a[2], a[8], EXISTS);
        }
        File folder = folderFor(name);
        if (folder == null || !folder.isDirectory()) {
            return done(a[2], a[8], NOT_SUPPORTED);
        }
        Device d = new Device(name, name.startsWith("/dev/") ? 2 : 1, folder, "usb" + (nextLabel++));
        devices.put(name, d);
        emitDevice(a, 2, d);
        return done(a[2], a[8], OK);
    }

    private static Object detach(String name, Object[] a) {
        // [name, seekReturn, setPosition, getValue, applyEntry, applyRecord, applyOptions, root, entry, record, options]
        Device d = devices.remove(name);
        if (d == null) {
            return done(a[1], a[7], NOT_FOUND);
        }
        d.mode = 0;
        emitDevice(a, 1, d);
        return done(a[1], a[7], OK);
    }

    private static Object listDevices(String name, Object[] a, int base) {
        for (Device d : new ArrayList<>(devices.values())) {
            if (name == null || name.equals(d.name) || d.label.equals(rootOf(name))) {
                emitDevice(a, base, d);
            }
        }
        return done(a[base], a[base + 6], OK);
    }

    private static Object fileSystems(Object[] a, int base, Device only) {
        // [path?, seekReturn, setPosition, getValue, applyOptions, stream, options(, flag)]
        int status = OK;
        if (base == 1 && only == null) {
            status = NOT_FOUND;
        } else {
            for (Device d : devices.values()) {
                if (only == null || only == d) {
                    emitFileSystem(a[base + 3], a[base + 5], a[base + 4], d);
                }
            }
        }
        return done(a[base], a[base + 4], status);
    }

    private static Object blob(Object[] a) {
        // [path, part, seekReturn, setPosition, getValue, applyBytes, bytes]
        up(a[5], a[6], new byte[0]);
        return done(a[2], a[6], deviceOf((String) a[0]) != null || volumeOf((String) a[0]) != null ? OK : NOT_FOUND);
    }

    private static Device deviceOf(String name) {
        Device d = devices.get(name);
        return d != null ? d : volumeOf(name);
    }

    private static Device volumeOf(String path) {
        String root = rootOf(path);
        for (Device d : devices.values()) {
            if (d.label.equals(root)) return d;
        }
        return null;
    }

    private static String rootOf(String path) {
        if (path == null) return null;
        String p = path.startsWith("/") ? path.substring(1) : path;
        int slash = p.indexOf('/');
        return slash < 0 ? p : p.substring(0, slash);
    }

    private static Object mount(String label, int mode, Object[] a) {
        // [label, mode, password, seekReturn, setPosition, getValue, applyOptions, stream, options]
        Device d = volumeOf(label);
        if (d == null) {
            return done(a[3], a[7], NOT_FOUND);
        }
        // The password in a[2] is ignored and the mode is stored as given; mounting a mounted
        // volume only changes its mode.
        d.mode = mode;
        emitFileSystem(a[6], a[8], a[7], d);
        return done(a[3], a[7], OK);
    }

    private static void unmount(String label) {
        Device d = volumeOf(label);
        if (d != null) d.mode = 0;
    }

    private static int label(String path, String newLabel) {
        Device d = deviceOf(path);
        if (d == null) return NOT_FOUND;
        // Only a slash is refused; the limits real file systems put on labels, such as FAT's
        // eleven characters, are not enforced.
        if (newLabel.contains("/")) return INVALID;
        d.label = newLabel;
        return OK;
    }

    private static int flush(String name) {
        return deviceOf(name) != null ? OK : NOT_FOUND;
    }

    // ---- files -----------------------------------------------------------------------------------

    /** The file of an SDK path on a mounted volume, or null. */
    private static File fileOf(String path) {
        Device d = volumeOf(path);
        if (d == null || d.mode == 0) return null;
        String rest = path.substring(path.indexOf(d.label) + d.label.length());
        for (String part : rest.split("/")) {
            if (part.equals("..")) return null;
        }
        return rest.isEmpty() || rest.equals("/") ? d.folder : new File(d.folder, rest);
    }

    private static boolean writable(String path) {
        Device d = volumeOf(path);
        return d != null && d.mode == 2;
    }

    private static int access(String path, int mode) {
        File f = fileOf(path);
        if (f == null || !f.exists()) return NOT_FOUND;
        if ((mode & 2) != 0 && !writable(path)) return DENIED;
        return OK;
    }

    /** Emits one file entry to parent (a folder listing). */
    private static void emitEntry(Object applyProperties, Object handle, Object parent, File f, String name) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        boolean dir = attrs.isDirectory();
        long size = dir ? 0L : attrs.size();
        // Owner and group are always 0, the mode bits are fixed, the change time is the modified
        // time, and all four sizes are the host file's length; on a host file system without
        // creation times, creationTime itself may give the modified time.
        up(applyProperties, handle, dir ? 0 : 1, name, "", attrs.creationTime().toMillis(),
                0, dir ? 040755 : 0100644, 0, 0,
                attrs.lastModifiedTime().toMillis(), attrs.lastModifiedTime().toMillis(), attrs.lastAccessTime().toMillis(),
                size, size, size, size, 0L, 0L, 0, 0, 0,
                f.isHidden(), false, false, false, !f.canWrite(), false, parent);
    }

    private static Object list(String path, Object[] a, boolean children) {
        // [path, seekReturn, setPosition, getValue, applyProperties, listHandle, entryHandle]
        File f = fileOf(path);
        int status = OK;
        try {
            if (f == null || !f.exists()) {
                status = NOT_FOUND;
            } else if (!children) {
                emitEntry(a[4], a[6], a[5], f, f.equals(volumeOf(path).folder) ? volumeOf(path).label : f.getName());
            } else if (!f.isDirectory()) {
                status = NOT_DIR;
            } else {
                String[] names = f.list();
                if (names != null) {
                    java.util.Arrays.sort(names);
                    for (String name : names) {
                        emitEntry(a[4], a[6], a[5], new File(f, name), name);
                    }
                }
            }
        } catch (IOException e) {
            status = IO;
        }
        return done(a[1], a[5], status);
    }

    private static int create(String path, Object[] a) {
        // [path, type, then the 16 values of setAttributes from slot 2]
        File f = fileOf(path);
        if (f == null || !f.getParentFile().isDirectory()) return NOT_FOUND;
        if (!writable(path)) return READ_ONLY;
        if (f.exists()) return EXISTS;
        int type = (Integer) a[1];
        try {
            if (type == 0) {
                if (!f.mkdir()) return IO;
            } else if (type == 1) {
                if (!f.createNewFile()) return IO;
            } else {
                // Only folders (0) and plain files (1) can be made; every other type gives
                // NOT_SUPPORTED.
                return NOT_SUPPORTED;
            }
        } catch (IOException e) {
            return IO;
        }
        return setAttributes(path, a, 2);
    }

    /**
     * Applies the given values (null: leave unchanged), starting at slot base: device id, created, modified,
     * accessed, changed, accessed again, size, allocated, uid, gid, mode, link, hidden, archive, system, read-only.
     */
    private static int setAttributes(String path, Object[] a, int base) {
        File f = fileOf(path);
        if (f == null || !f.exists()) return NOT_FOUND;
        if (!writable(path)) return READ_ONLY;
        // Of the sixteen values only size and modified time reach the host file; the rest, such as
        // hidden and read-only, are accepted and dropped.
        Long modified = (Long) a[base + 2];
        Long size = (Long) a[base + 6];
        try {
            if (size != null && f.isFile()) {
                try (RandomAccessFile file = new RandomAccessFile(f, "rw")) {
                    file.setLength(size);
                }
            }
            if (modified != null) {
                Files.setLastModifiedTime(f.toPath(), FileTime.fromMillis(modified));
            }
        } catch (IOException e) {
            return IO;
        }
        return OK;
    }

    private static int rename(String from, String to) {
        Device source = volumeOf(from), target = volumeOf(to);
        if (source == null || target == null) return NOT_FOUND;
        if (source != target) return INVALID;
        File f = fileOf(from), t = fileOf(to);
        if (f == null || t == null || !f.exists()) return NOT_FOUND;
        if (!writable(from)) return READ_ONLY;
        if (t.exists()) return EXISTS;
        return f.renameTo(t) ? OK : IO;
    }

    private static int delete(String path) {
        File f = fileOf(path);
        if (f == null || !f.exists()) return NOT_FOUND;
        if (!writable(path)) return READ_ONLY;
        if (f.equals(volumeOf(path).folder)) return DENIED;
        String[] names = f.list();
        if (names != null && names.length > 0) return NOT_EMPTY;
        return f.delete() ? OK : IO;
    }

    private static int close(String path) {
        File f = fileOf(path);
        return (f != null && f.exists()) ? OK : NOT_FOUND;
    }

    /** pread / pwrite: [path, Long position, Integer offset, Integer length, byte[] or Buffer, seekReturn, setPosition, getValue, setFlag, handle]. */
    private static Object transfer(Object[] a, boolean write) {
        String path = (String) a[0];
        long position = (Long) a[1];
        int offset = (Integer) a[2];
        int length = (Integer) a[3];
        Object data = a[4];
        File f = fileOf(path);
        int status = OK;
        int count = 0;
        if (f == null || !f.exists()) {
            status = NOT_FOUND;
        } else if (f.isDirectory()) {
            status = INVALID;
        } else if (write && !writable(path)) {
            status = READ_ONLY;
        } else if (position < 0 || offset < 0 || length < 0) {
            status = INVALID;
        } else {
            try (RandomAccessFile file = new RandomAccessFile(f, write ? "rw" : "r")) {
                ByteBuffer buffer = (data instanceof byte[]) ? ByteBuffer.wrap((byte[]) data) : ((ByteBuffer) data).duplicate();
                // An offset plus length past the buffer's capacity makes limit throw, which is
                // reported as IO rather than INVALID: an 8-byte array with offset 4 and length 8
                // asks for limit 12.
                buffer.limit(offset + length).position(offset);
                file.seek(position);
                if (write) {
                    // A full host disk surfaces as an IOException and so as IO; the table's
                    // no-space status is never returned.
                    count = file.getChannel().write(buffer);
                } else {
                    while (buffer.hasRemaining()) {
                        int read = file.getChannel().read(buffer);
                        // At the end of the file the read gives -1 and the loop stops, so a read
                        // past the end finishes OK with a count below length.
                        if (read <= 0) break;
                        count += read;
                    }
                }
            } catch (IOException | IndexOutOfBoundsException | IllegalArgumentException e) {
                status = IO;
            }
        }
        up(a[8], a[9], count);
        return done(a[5], a[9], status);
    }

    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Device d : devices.values()) labels.add(d.label);
        return labels;
    }
}
