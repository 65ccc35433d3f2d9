/*
 * Binds StorageSDKService the way a client does and tests its sub-binders directly. bind fetches
 * the file manager and the volume manager once for each test. attach pairs an empty image file
 * with a new folder, passes the image's descriptor to the device binder and polls until a device
 * is listed. mounted goes on to mount that device, after which the helpers write, read and list
 * paths of the form "/label/...". The tests cover the file operations, copy and move with
 * progress, transfers through descriptors, the volume states, the foreground notification, HTTP
 * ranges and the mapping of native codes.
 */
package com.galmefen.storage_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import drive.ShadowNativeBridge;

/**
 * The storage service bound as its clients bind it, on the stand-in drive: each binder's jobs and
 * the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private IStorageSdkService service;
    private ServiceConnection connection;
    /**
     * Both sub-binders are fetched once in bind, and every helper and test uses them.
     */
    private StorageSDKFileManager files;
    private VolumeManager volumes;

    @Before
    public void bind() throws Exception {
        ShadowNativeBridge.reset();
        app = RuntimeEnvironment.getApplication();
        // An array cell because the anonymous ServiceConnection can only assign to an effectively
        // final local.
        final IBinder[] bound = new IBinder[1];
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        assertTrue(app.bindService(new Intent(app, StorageSDKService.class), connection, Context.BIND_AUTO_CREATE));
        // The main looper must run before onServiceConnected delivers the binder; without it
        // bound[0] stays null and asInterface fails the assertNotNull.
        shadowOf(Looper.getMainLooper()).idle();
        service = IStorageSdkService.Stub.asInterface(bound[0]);
        assertNotNull(service);
        files = service.getStorageInfo();
        volumes = service.getMountService();
    }

    @After
    public void unbind() {
        // Unbinds and runs the looper so the service shuts down before the next test binds again.
        app.unbindService(connection);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plugs in a drive backed by a new folder (as a disk image through the device binder) and returns its label. */
    private String attach(String name) throws Exception {
        // The descriptor is opened read-only on the empty image. The loop makes up to 200 rounds
        // with 10 ms sleeps, about 2 s, running the main looper each time until getDirectory lists
        // a device for the image. The block list must then have grown by exactly one, and the
        // label returned is that of the first storage volume on the first device.
        File folder = tmp.newFolder(name);
        File image = tmp.newFile(name + ".img");
        ShadowNativeBridge.insert(image.getPath(), folder);
        ProgressCallback devices = service.getProgressCallback();
        int before = count(devices.getBlockDevice(StorageDevice.DeviceType.toInt(StorageDevice.DeviceType.UNKNOWN_DEVICE)));
        devices.onDescriptorReceived(image.getPath(), ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY));
        VolumeList list = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = devices.getDirectory(image.getPath());
            if (count(list) > 0) break;
            Thread.sleep(10);
        }
        assertEquals(before + 1, count(devices.getBlockDevice(StorageDevice.DeviceType.toInt(StorageDevice.DeviceType.UNKNOWN_DEVICE))));
        return list.getDevices()[0].getVolumes()[0].getStorageVolumes()[0].getLabel();
    }

    private static int count(VolumeList list) {
        // A null list or a null device array counts as 0, so the count taken before any attach
        // works.
        return (list == null || list.getDevices() == null) ? 0 : list.getDevices().length;
    }

    private String mounted(String name) throws Exception {
        String label = attach(name);
        // Mode 2 is the one volumeManagerMountsListsAndRelabels shows to give FS_STATE_MOUNTED, so
        // the volume is writable afterward.
        assertTrue(volumes.queryVolume(label, 2).isOk());
        return label;
    }

    private static FileInfo file(long size) {
        // A regular-file FileInfo carrying the expected size; writeFile takes the full size from
        // it, while createFile gets size 0.
        return FileInfo.Builder.forType(FileInfo.FileType.FT_REGULAR_FILE).setLong(FileInfo.LongField.SIZE_FILE, size).build();
    }

    private static FileInfo folder() {
        return FileInfo.Builder.forType(FileInfo.FileType.FT_DIRECTORY).build();
    }

    private void write(String path, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // isExist is accepted as well, so write can put new text into a file that is already
        // there.
        StorageError created = files.createFile(path, file(0));
        assertTrue(created.isOk() || created.isExist());
        // The whole text is appended at offset 0 in one call, and the reported count must equal
        // its length.
        DataResult written = files.appendData(path, 0, data, 0, data.length);
        assertTrue(written.getError().isOk());
        assertEquals(data.length, written.getCount());
        assertTrue(files.closeFile(path).isOk());
    }

    private String read(String path) throws Exception {
        byte[] buffer = new byte[256];
        // One read of up to 256 bytes from offset 0; longer files would be cut short.
        DataResult result = files.readFile(path, 0, buffer, 0, buffer.length);
        assertTrue(result.getError().isOk());
        return new String(buffer, 0, result.getCount(), StandardCharsets.UTF_8);
    }

    private List<String> names(String path) throws Exception {
        FolderInfo listing = files.listDirectory(path);
        assertTrue(listing.getError().isOk());
        List<String> names = new ArrayList<>();
        for (FileInfo info : listing.getInfos()) names.add(info.getName());
        return names;
    }

    /**
     * Answers true for the first stopAfter calls and false afterward, and counts every call. With
     * stopAfter 2, calls 1 and 2 return true and call 3 returns false; Integer.MAX_VALUE never
     * cancels in these tests.
     */
    private static class Progress extends ProgressStatus.ProgressStatusStub {
        final int stopAfter;
        int calls;

        Progress(int stopAfter) {
            this.stopAfter = stopAfter;
        }

        @Override
        public boolean onProgress(long done, long total) {
            return ++calls <= stopAfter;
        }
    }

    @Test
    public void deviceBinderReportsAttachAndDetachToListeners() throws Exception {
        final List<BatchResult> batches = new ArrayList<>();
        BatchListener listener = new BatchListener.Stub() {
            @Override
            public void onBatch(BatchResult result) {
                // Guarded because onBatch may arrive on another thread while the test polls the
                // list.
                synchronized (batches) {
                    batches.add(result);
                }
            }
        };
        ProgressCallback devices = service.getProgressCallback();
        devices.addListener(listener);
        String label = attach("drive");
        StorageDevice device = devices.getBlockDevice(StorageDevice.DeviceType.toInt(StorageDevice.DeviceType.UNKNOWN_DEVICE)).getDevices()[0];
        // A device attached from an image path is a file device.
        assertTrue(device.isFileDevice());
        for (int i = 0; i < 200 && batches.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        synchronized (batches) {
            assertEquals(1, batches.size());
            assertEquals(device, batches.get(0).getAttached()[0]);
        }

        // Releasing the device produces a detached batch, empties the block list and leaves the
        // label with no volume.
        devices.releaseVolume(device.getPath());
        for (int i = 0; i < 200 && batches.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        synchronized (batches) {
            assertEquals(device, batches.get(1).getDetached()[0]);
        }
        assertEquals(0, count(devices.getBlockDevice(StorageDevice.DeviceType.toInt(StorageDevice.DeviceType.UNKNOWN_DEVICE))));
        assertTrue(volumes.getPartitions(label).getVolume().isNotFound());
        devices.removeListener(listener);
    }

    @Test
    public void fileManagerListsStatsWritesReadsRenamesAndDeletes() throws Exception {
        String v = "/" + mounted("drive");

        // A directory FileInfo makes createFile create a folder.
        assertTrue(files.createFile(v + "/docs", folder()).isOk());
        write(v + "/docs/a.txt", "hello drive");
        assertEquals("hello drive", read(v + "/docs/a.txt"));
        assertEquals(java.util.Collections.singletonList("a.txt"), names(v + "/docs"));

        // getFolder on a file path returns that file's own info, here the 11 bytes written.
        FolderInfo stat = files.getFolder(v + "/docs/a.txt");
        assertTrue(stat.getError().isOk());
        assertEquals(11L, stat.getInfos()[0].getLong(FileInfo.LongField.SIZE_FILE));
        assertTrue(files.checkAccess(v + "/docs/a.txt", 0).isOk());
        assertTrue(files.checkAccess(v + "/docs/none", 0).isNotFound());

        // An empty FileInfo with only TIME_MODIFICATION, passed to createFolder on an existing
        // file, sets that file's modification time.
        assertTrue(files.createFolder(v + "/docs/a.txt", FileInfo.Builder.empty().setLong(FileInfo.LongField.TIME_MODIFICATION, 1500000000000L).build()).isOk());
        assertEquals(1500000000000L, files.getFolder(v + "/docs/a.txt").getInfos()[0].getLong(FileInfo.LongField.TIME_MODIFICATION));

        // Afterward the folder lists only b.txt, so hasAccess moved a.txt within the volume.
        assertTrue(files.hasAccess(v + "/docs/a.txt", v + "/docs/b.txt"));
        assertEquals(java.util.Collections.singletonList("b.txt"), names(v + "/docs"));

        // Afterward docs is empty, so this call removed b.txt.
        assertTrue(files.isMounted(v + "/docs/b.txt"));
        assertTrue(names(v + "/docs").isEmpty());

        write(v + "/docs/c.txt", "x");
        assertTrue(files.createFile(v + "/docs/sub", folder()).isOk());
        write(v + "/docs/sub/d.txt", "y");
        // The tree goes even though it still holds c.txt and the sub folder with d.txt.
        assertTrue(files.getFilesInfo(new String[]{v + "/docs"}, null).isSuccessful());
        assertFalse(names(v).contains("docs"));

        VolumeResult space = files.getFileInfo(v + "/");
        assertTrue(space.getVolume().isOk());
        StorageVolume volume = space.getPartitions()[0];
        assertTrue(volume.getTotalSize() > 0);
        assertTrue(volume.getFreeSpace() <= volume.getTotalSize());
        // getPathsInfo takes the label without its leading slash.
        assertTrue(files.getPathsInfo(new String[]{v.substring(1)}).isSuccessful());
    }

    @Test
    public void copyAndMoveInsideTheDriveWithProgress() throws Exception {
        String v = "/" + mounted("drive");
        assertTrue(files.createFile(v + "/src", folder()).isOk());
        write(v + "/src/one.txt", "one");
        assertTrue(files.createFile(v + "/src/inner", folder()).isOk());
        write(v + "/src/inner/two.txt", "two");
        assertTrue(files.createFile(v + "/dst", folder()).isOk());

        Progress progress = new Progress(Integer.MAX_VALUE);
        // With these flags searchFiles copies src as dst/copy, inner folders included, and leaves
        // the source in place.
        assertTrue(files.searchFiles(new String[]{v + "/src"}, v + "/dst/copy", false, true, progress).isSuccessful());
        assertTrue(progress.calls > 0);
        assertEquals("two", read(v + "/dst/copy/inner/two.txt"));
        assertEquals("one", read(v + "/src/one.txt"));

        // scanFiles with the fourth argument false moves src into dst as dst/src and removes the
        // original.
        assertTrue(files.scanFiles(new String[]{v + "/src"}, v + "/dst", false, false, new Progress(Integer.MAX_VALUE)).isSuccessful());
        assertEquals("one", read(v + "/dst/src/one.txt"));
        assertFalse(names(v).contains("src"));
    }

    @Test
    public void filesTravelBetweenPhoneStorageAndTheDriveThroughDescriptors() throws Exception {
        String v = "/" + mounted("drive");
        File local = tmp.newFile("local.bin");
        byte[] data = new byte[300000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        Files.write(local.toPath(), data);

        ParcelFileDescriptor in = ParcelFileDescriptor.open(local, ParcelFileDescriptor.MODE_READ_ONLY);
        // Reads the local file through its descriptor onto the drive; the size in the info matches
        // the data, so the stored size can be checked.
        assertTrue(files.writeFile(in, file(data.length), v + "/imported.bin", false, new Progress(Integer.MAX_VALUE)).isOk());
        assertEquals((long) data.length, files.getFolder(v + "/imported.bin").getInfos()[0].getLong(FileInfo.LongField.SIZE_FILE));

        File exported = tmp.newFile("exported.bin");
        // Truncate mode, so the exported file holds exactly what saveFile writes.
        ParcelFileDescriptor out = ParcelFileDescriptor.open(exported, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
        assertTrue(files.saveFile(v + "/imported.bin", out, new Progress(Integer.MAX_VALUE)).isOk());
        assertArrayEquals(data, Files.readAllBytes(exported.toPath()));
    }

    @Test
    public void overwriteDecidesWhatHappensToAnExistingEntry() throws Exception {
        String v = "/" + mounted("drive");
        write(v + "/a.txt", "new");
        write(v + "/b.txt", "old");
        assertTrue(files.createFile(v + "/a.txt", file(0)).isExist());

        // With the third argument false and no progress, an existing target is refused: the first
        // result's error is isExist and b.txt keeps its old text.
        SearchResultsParcel refused = files.searchFiles(new String[]{v + "/a.txt"}, v + "/b.txt", false, true, null);
        assertFalse(refused.isSuccessful());
        assertTrue(refused.toPairs().get(0).second.isExist());
        assertEquals("old", read(v + "/b.txt"));

        assertTrue(files.searchFiles(new String[]{v + "/a.txt"}, v + "/b.txt", true, true, null).isSuccessful());
        assertEquals("new", read(v + "/b.txt"));
    }

    @Test
    public void moveToAnotherVolumeCopiesThenDeletes() throws Exception {
        String first = "/" + mounted("first");
        String second = "/" + mounted("second");
        assertTrue(files.createFile(first + "/dir", folder()).isOk());
        write(first + "/dir/f.txt", "moving");
        long time = 1400000000000L;
        assertTrue(files.createFolder(first + "/dir/f.txt", FileInfo.Builder.empty().setLong(FileInfo.LongField.TIME_MODIFICATION, time).build()).isOk());

        // hasAccess fails across volumes, so moving to the second volume has to go through
        // scanFiles.
        assertFalse(files.hasAccess(first + "/dir", second + "/dir"));
        assertTrue(files.scanFiles(new String[]{first + "/dir"}, second + "/dir", false, true, null).isSuccessful());
        assertEquals("moving", read(second + "/dir/f.txt"));
        // The copy keeps the source's modification time, and the source folder is gone afterward.
        assertEquals(time, files.getFolder(second + "/dir/f.txt").getInfos()[0].getLong(FileInfo.LongField.TIME_MODIFICATION));
        assertTrue(files.checkAccess(first + "/dir", 0).isNotFound());
    }

    @Test
    public void progressCallbackCancelsACopy() throws Exception {
        String v = "/" + mounted("drive");
        assertTrue(files.createFile(v + "/src", folder()).isOk());
        for (int i = 0; i < 5; i++) write(v + "/src/f" + i + ".txt", "data" + i);

        // The third progress call returns false; /copy may not exist at all, so the count falls
        // back to 0 before the check.
        Progress progress = new Progress(2);
        files.searchFiles(new String[]{v + "/src"}, v + "/copy", false, true, progress);
        int copied = files.checkAccess(v + "/copy", 0).isOk() ? names(v + "/copy").size() : 0;
        assertTrue("copied " + copied, copied < 5);
    }

    @Test
    public void batchDeleteRemovesTreesWithProgress() throws Exception {
        String v = "/" + mounted("drive");
        assertTrue(files.createFile(v + "/tree", folder()).isOk());
        write(v + "/tree/a.txt", "a");
        assertTrue(files.createFile(v + "/tree/sub", folder()).isOk());
        write(v + "/tree/sub/b.txt", "b");
        final List<BatchProgress> seen = new ArrayList<>();
        BatchProgressStatus status = new BatchProgressStatus.BatchProgressStatusStub() {
            @Override
            public boolean onBatchProgress(BatchProgress progress) {
                seen.add(progress);
                return true;
            }

            @Override
            public IBinder asBinder() {
                // The stub is its own binder, so the service receives this object.
                return this;
            }
        };

        // The whole tree goes, and every batch progress report is answered with true.
        VolumeSet result = files.deleteFiles(new StoragePath[]{StoragePath.ofStorageSdk(v + "/tree")}, true, BatchProgress.prepare(), status);
        assertEquals(0, result.getVolumes().length);
        assertFalse(result.isComplete());
        assertFalse(names(v).contains("tree"));
        assertFalse(seen.isEmpty());
    }

    @Test
    public void volumeManagerMountsListsAndRelabels() throws Exception {
        String label = attach("drive");
        VolumeResult all = volumes.getAllVolumes(false);
        assertTrue(all.getVolume().isOk());
        assertEquals(label, all.getPartitions()[0].getLabel());
        assertFalse(all.getPartitions()[0].isMounted());

        // Mode 1 leaves the volume read-only, so creating a folder fails with ERROR_RO_VOLUME.
        assertTrue(volumes.queryVolume(label, 1).isOk());
        VolumeResult partitions = volumes.getPartitions(label);
        assertEquals(StorageVolume.FsState.FS_STATE_READ_ONLY, partitions.getPartitions()[0].getState());
        assertEquals(error(StorageError.ErrorCode.ERROR_RO_VOLUME), files.createFile("/" + label + "/x", folder()));

        assertTrue(volumes.queryVolume(label, 2).isOk());
        assertEquals(StorageVolume.FsState.FS_STATE_MOUNTED, volumes.getPartitions(label).getPartitions()[0].getState());
        assertTrue(volumes.getVolumeDescriptor(label).isOk());

        // After the rename, listings and unmount use the new label.
        assertTrue(volumes.renameVolume(label, "renamed").isOk());
        assertEquals("renamed", volumes.getAllVolumes(false).getPartitions()[0].getLabel());

        volumes.unmount("renamed");
        assertFalse(volumes.getAllVolumes(false).getPartitions()[0].isMounted());
        // Once unmounted, the volume's paths report notFound.
        assertTrue(files.listDirectory("/renamed").getError().isNotFound());
    }

    @Test
    public void serviceIsForegroundWhileSomethingIsMounted() throws Exception {
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Showing the notification while nothing is mounted leaves nothing posted.
        service.showNotification(new Notification.Builder(app, "storage").setContentTitle("mounted").build());
        assertEquals(0, shadowOf(notifications).size());

        String label = mounted("drive");
        assertEquals(1, shadowOf(notifications).size());

        // Mode 0 unmounts, which also takes down the notification.
        assertTrue(volumes.queryVolume(label, 0).isOk());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void mediaServerStreamsDriveFilesWithRanges() throws Exception {
        String v = "/" + mounted("drive");
        write(v + "/movie.bin", "0123456789");
        MediaManager media = service.getDeviceService();
        assertTrue(media.startServer());
        String url = media.getServerUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        try {
            HttpURLConnection whole = (HttpURLConnection) new URL(url + v + "/movie.bin").openConnection();
            assertEquals(200, whole.getResponseCode());
            assertEquals("0123456789", body(whole));

            HttpURLConnection part = (HttpURLConnection) new URL(url + v + "/movie.bin").openConnection();
            // An inclusive range 2-5 of the 10-byte body gives "2345" with Content-Range bytes
            // 2-5/10.
            part.setRequestProperty("Range", "bytes=2-5");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 2-5/10", part.getHeaderField("Content-Range"));
            assertEquals("2345", body(part));

            HttpURLConnection tail = (HttpURLConnection) new URL(url + v + "/movie.bin").openConnection();
            // A suffix range gives the last 3 bytes, "789".
            tail.setRequestProperty("Range", "bytes=-3");
            assertEquals(206, tail.getResponseCode());
            assertEquals("789", body(tail));

            HttpURLConnection past = (HttpURLConnection) new URL(url + v + "/movie.bin").openConnection();
            // Start 10 equals the length of the 10-byte body, so nothing is left and the answer is
            // 416.
            past.setRequestProperty("Range", "bytes=10-");
            assertEquals(416, past.getResponseCode());

            HttpURLConnection missing = (HttpURLConnection) new URL(url + v + "/none.bin").openConnection();
            assertEquals(404, missing.getResponseCode());
        } finally {
            // Stops the server even if an assertion above failed.
            assertTrue(media.stopServer());
        }
    }

    private static StorageError error(StorageError.ErrorCode code) {
        // Builds the StorageError for a code from its ordinal, the same form the service's errors
        // compare against.
        return new StorageError(code.ordinal());
    }

    private static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void nativeStatusCodesMapToStorageErrors() {
        // Each code pairs with the expected entry at the same index. A code that matches no
        // ErrorCode leaves null, which fails the array comparison; the last three codes expect
        // ERROR_UNKNOWN.
        int[] codes = {-1, 0, 1, 2, 7, 3, 8, 6, 9, 10, 11, 12, 14, 15, 16, 20, 99};
        StorageError.ErrorCode[] expected = {
                StorageError.ErrorCode.ERROR_CANT_LOAD_LIBRARY, StorageError.ErrorCode.ERROR_NO,
                StorageError.ErrorCode.ERROR_INVALID_ARGUMENT, StorageError.ErrorCode.ERROR_NOT_FOUND,
                StorageError.ErrorCode.ERROR_NOT_FOUND, StorageError.ErrorCode.ERROR_EXIST,
                StorageError.ErrorCode.ERROR_EXIST, StorageError.ErrorCode.ERROR_NO_PERMISSION,
                StorageError.ErrorCode.ERROR_RO_VOLUME, StorageError.ErrorCode.ERROR_NO_FREE_SPACE,
                StorageError.ErrorCode.ERROR_INVALID_DEVICE, StorageError.ErrorCode.ERROR_NOT_DIRECTORY,
                StorageError.ErrorCode.ERROR_NOT_EMPTY, StorageError.ErrorCode.ERROR_READ,
                StorageError.ErrorCode.ERROR_UNKNOWN, StorageError.ErrorCode.ERROR_UNKNOWN,
                StorageError.ErrorCode.ERROR_UNKNOWN};
        StorageError.ErrorCode[] actual = new StorageError.ErrorCode[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // Tries every ErrorCode until the StorageError built from it equals toResult's result
            // for this code.
            for (StorageError.ErrorCode code : StorageError.ErrorCode.values()) {
                if (error(code).equals(StorageBridge.toResult(codes[i]))) actual[i] = code;
            }
        }
        assertArrayEquals(expected, actual);
    }
}
