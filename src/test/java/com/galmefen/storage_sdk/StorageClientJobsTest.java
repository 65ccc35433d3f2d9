/*
 * Drives the client-side jobs end to end: the client API calls the bound StorageSDKService, and
 * the drive's contents live in a temporary folder. setUp fills that folder and wraps it in a
 * UsbDrive. attachDrive registers StorageManager2 with the attach intent and waits for the
 * listener's "attached" event. After that, each test goes through VolumeRepository, VolumeActions,
 * FileOperations2, StorageFacade or MediaServerHelper and checks the result both through the API
 * and on the folder itself. The listener's events list is the shared state that tests poll, and
 * tearDown unregisters so that no events leak into the next test.
 */
package com.galmefen.storage_sdk;

import static com.galmefen.storage_sdk.StorageTestSupport.await;
import static com.galmefen.storage_sdk.StorageTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Pair;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.storage.StorageManager2;
import drive.ShadowNativeBridge;
import launcher.UsbDrive;
import volume.VolumeInfo;
import volume.VolumeRepository;

/**
 * The client side's jobs, each from the client API through the bound StorageSDKService down to the
 * driver stand-in, which backs the USB drive by a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageClientJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;
    private File driveFolder;
    private UsbDrive drive;
    /**
     * Written from listener callbacks and read by idleUntil polls, hence synchronized; entries are
     * plain text so tests compare strings.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Turns each devices batch into entries, in order: attached paths, then detached paths, then
     * errors; storage-change calls are ignored.
     */
    private final StorageManager2.StorageListener listener = new StorageManager2.StorageListener() {
        @Override
        public void onStorageChanged() {
        }

        @Override
        public void onDevicesChanged(ArrayList<StorageDevice> attached, ArrayList<StorageDevice> detached,
                                     ArrayList<Pair<StorageError, Pair<StorageDevice, UsbDevice>>> changed) {
            for (StorageDevice device : attached) {
                events.add("attached " + device.getPath());
            }
            for (StorageDevice device : detached) {
                events.add("detached " + device.getPath());
            }
            for (Pair<StorageError, Pair<StorageDevice, UsbDevice>> result : changed) {
                events.add("error " + result.first);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = StorageTestSupport.reset();
        ShadowNativeBridge.reset();
        driveFolder = tmp.newFolder("drive");
        // "hello drive" is 11 bytes, which fileOperationsOnTheDriveAndBetweenPhoneAndDrive expects
        // from getSize, and offset 6 onward is "drive", which the HTTP range test reads.
        Files.write(new File(driveFolder, "readme.txt").toPath(), "hello drive".getBytes(StandardCharsets.UTF_8));
        new File(driveFolder, "Music").mkdir();
        drive = new UsbDrive(app, driveFolder.getPath());
    }

    @After
    public void tearDown() {
        // Clears the usb.drive system property and unregisters, so neither a property value nor
        // the listener carries into the next test.
        System.clearProperty("usb.drive");
        StorageManager2.INSTANCE.unregister(app);
    }

    /** Plugs the drive in and lets the app see it the way the Volumes screen does. */
    private void attachDrive() throws Exception {
        // The intent from attach is handed to register together with the listener; the wait ends
        // once the device path that UsbDrive gives appears as attached.
        final Intent attached = drive.attach(null);
        StorageManager2.INSTANCE.register(app, attached, listener);
        idleUntil(() -> events.contains("attached /dev/bus/usb/001/002"));
    }

    private VolumeInfo onlyVolume() throws Exception {
        // loadVolumes(true) must return exactly one volume, or the test fails here.
        final VolumeInfo[] volumes = await(() -> VolumeRepository.loadVolumes(true));
        assertEquals(1, volumes.length);
        return volumes[0];
    }

    @Test
    public void anAttachedDriveListsItsVolumeAndADetachedOneIsGone() throws Exception {
        VolumeRepository.initialize(app);
        attachDrive();
        final VolumeInfo volume = onlyVolume();
        assertEquals("usb1", volume.getLabel());
        assertEquals(VolumeInfo.VolumeType.VOLUME_NTFS, volume.getType());
        // In the default mount mode an attached volume is not mounted;
        // theAutoMountModeMountsANewDrive shows the other case.
        assertFalse(volume.isMounted());
        assertTrue(volume.getSize() > 0);

        drive.detach();
        // The Volumes screen starts its loader again, which checks the devices anew.
        StorageManager2.INSTANCE.initialize(app);
        idleUntil(() -> events.contains("detached /dev/bus/usb/001/002"));
        assertEquals(0, await(() -> VolumeRepository.loadVolumes(true)).length);
    }

    @Test
    public void aDriveWithoutPermissionIsAttachedOnceThePersonGrantsIt() throws Exception {
        VolumeRepository.initialize(app);
        final UsbDevice device = UsbDrive.build();
        final android.hardware.usb.UsbManager usbManager =
                (android.hardware.usb.UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The false argument registers the device without permission, so register has to ask the
        // person first.
        org.robolectric.Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        // Pairs the device name with the drive folder so the attached device has contents once
        // permission is granted.
        ShadowNativeBridge.insert(device.getDeviceName(), driveFolder);

        StorageManager2.INSTANCE.register(app, new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device), listener);
        idleUntil(system.ShadowUsbPermissionDialog::isAsking);
        // Nothing is attached while the dialog is still asking.
        assertTrue(events.isEmpty());

        system.ShadowUsbPermissionDialog.answer(true);
        idleUntil(() -> events.contains("attached " + device.getDeviceName()));
        assertEquals("usb1", onlyVolume().getLabel());
    }

    @Test
    public void aRefusedPermissionIsReported() throws Exception {
        VolumeRepository.initialize(app);
        final UsbDevice device = UsbDrive.build();
        final android.hardware.usb.UsbManager usbManager =
                (android.hardware.usb.UsbManager) app.getSystemService(Context.USB_SERVICE);
        // No folder is paired with the device, since a refused device is never opened.
        org.robolectric.Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, false);

        StorageManager2.INSTANCE.register(app, new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device), listener);
        idleUntil(system.ShadowUsbPermissionDialog::isAsking);
        system.ShadowUsbPermissionDialog.answer(false);
        idleUntil(() -> !events.isEmpty());
        // The refusal yields exactly one entry, the noPermission error, and no attached event.
        assertEquals(Collections.singletonList("error " + StorageError.noPermission()), events);
        assertEquals(0, await(() -> VolumeRepository.loadVolumes(true)).length);
    }

    @Test
    public void mountReadWriteReadOnlyAndUnmount() throws Exception {
        VolumeRepository.initialize(app);
        attachDrive();
        final StoragePath file = StoragePath.ofStorageSdk("/usb1/new.txt");
        final byte[] data = "abc".getBytes(StandardCharsets.UTF_8);

        assertTrue(await(() -> VolumeRepository.mount("usb1", false)).isOk());
        assertTrue(onlyVolume().isMounted());
        assertTrue(await(() -> FileOperations2.create(file, 0, 1000L, false)).isOk());
        assertTrue(await(() -> FileOperations2.write(file, 0, data, data.length)).isOk());
        // Reads the bytes from the folder itself, not through the API, to prove they reached the
        // drive.
        assertEquals("abc", new String(Files.readAllBytes(new File(driveFolder, "new.txt").toPath()), StandardCharsets.UTF_8));

        assertTrue(await(() -> VolumeRepository.unmount("usb1")).isOk());
        assertFalse(onlyVolume().isMounted());
        // After unmount the file is not reachable through the API, even though it still exists in
        // the folder.
        assertFalse(await(() -> FileOperations2.exists(file)));

        assertTrue(await(() -> VolumeRepository.mount("usb1", true)).isOk());
        assertTrue(onlyVolume().isMounted());
        assertTrue(await(() -> FileOperations2.exists(file)));
        assertFalse(await(() -> FileOperations2.write(file, 0, data, data.length)).isOk());
    }

    @Test
    public void theVolumeActionsMountAndUnmountAll() throws Exception {
        VolumeRepository.initialize(app);
        attachDrive();
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        final volume2.VolumeActions.Callback callback = new volume2.VolumeActions.Callback() {
            @Override
            public void onError(StorageError storageError) {
                results.add("error " + storageError);
            }

            @Override
            public void onSuccess(volume2.VolumeActions.Operation operation) {
                results.add(operation.name());
            }
        };
        // The callback records the Operation name on success or the error text, so each action
        // adds exactly one entry.
        volume2.VolumeActions.mount(onlyVolume(), false, callback, app);
        idleUntil(() -> results.size() == 1);
        assertEquals("MOUNT", results.get(0));
        assertTrue(onlyVolume().isMounted());
        assertTrue(await(() -> FileOperations2.isDirectory(StoragePath.ofStorageSdk("/usb1/written"))));

        volume2.VolumeActions.unmountAll(app, callback);
        idleUntil(() -> results.size() == 2);
        assertEquals("UNMOUNT_ALL", results.get(1));
        assertFalse(onlyVolume().isMounted());
    }

    @Test
    public void thePublishedNotificationIsShownWhileAVolumeIsMounted() throws Exception {
        VolumeRepository.initialize(app);
        attachDrive();
        final android.app.NotificationManager notifications =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before a notification built for "storage" is published.
        notifications.createNotificationChannel(new android.app.NotificationChannel("storage", "Storage",
                android.app.NotificationManager.IMPORTANCE_LOW));
        NotificationPublisher.publish(new android.app.Notification.Builder(app, "storage")
                .setContentTitle("Plug-in running").setSmallIcon(android.R.drawable.stat_sys_download).build());
        assertTrue(await(() -> VolumeRepository.mount("usb1", false)).isOk());
        // Mounting shows the published notification under id 1; unmounting removes it.
        idleUntil(() -> org.robolectric.Shadows.shadowOf(notifications).getNotification(1) != null);

        assertTrue(await(() -> VolumeRepository.unmount("usb1")).isOk());
        idleUntil(() -> org.robolectric.Shadows.shadowOf(notifications).getNotification(1) == null);
    }

    @Test
    public void theAutoMountModeMountsANewDrive() throws Exception {
        VolumeRepository.initialize(app);
        // Set before attaching, so the new volume is mounted read-only without any mount call.
        StorageManager2.INSTANCE.setMountMode(StorageManager2.MountMode.MOUNT_RO);
        attachDrive();
        final VolumeInfo volume = onlyVolume();
        assertTrue(volume.isMounted());
        assertTrue(await(() -> FileOperations2.exists(StoragePath.ofStorageSdk("/usb1/readme.txt"))));
    }

    @Test
    public void fileOperationsOnTheDriveAndBetweenPhoneAndDrive() throws Exception {
        VolumeRepository.initialize(app);
        attachDrive();
        assertTrue(await(() -> VolumeRepository.mount("usb1", false)).isOk());

        // list and stat
        final FileInfo[] entries = await(() -> FileOperations2.listEntries(StoragePath.ofStorageSdk("/usb1")));
        final List<String> names = new ArrayList<>();
        for (FileInfo entry : entries) {
            names.add(entry.getName());
        }
        // Sorted because the listing order is not fixed.
        Collections.sort(names);
        assertEquals(java.util.Arrays.asList("Music", "readme.txt"), names);
        assertEquals(11L, (long) await(() -> FileOperations2.getSize(StoragePath.ofStorageSdk("/usb1/readme.txt"))));
        assertTrue(await(() -> FileOperations2.isAccessible(StoragePath.ofStorageSdk("/usb1/Music"))));
        assertTrue(await(() -> FileOperations2.isRegularFile(StoragePath.ofStorageSdk("/usb1/readme.txt"))));

        // read as a stream
        final byte[] read = await(() -> {
            try (InputStream in = new StorageFileInputStream(StoragePath.ofStorageSdk("/usb1/readme.txt"))) {
                final byte[] buffer = new byte[64];
                int count = 0;
                int n;
                while ((n = in.read(buffer, count, buffer.length - count)) > 0) {
                    count += n;
                }
                return java.util.Arrays.copyOf(buffer, count);
            }
        });
        assertEquals("hello drive", new String(read, StandardCharsets.UTF_8));

        // create a folder, rename a file into it, delete it
        assertTrue(await(() -> FileOperations2.isDirectory(StoragePath.ofStorageSdk("/usb1/Docs"))));
        assertTrue(new File(driveFolder, "Docs").isDirectory());
        assertTrue(await(() -> FileOperations2.move(StoragePath.ofStorageSdk("/usb1/readme.txt"),
                StoragePath.ofStorageSdk("/usb1/Docs/moved.txt"), false, (done, total) -> true)).isOk());
        assertTrue(new File(driveFolder, "Docs/moved.txt").isFile());
        assertFalse(new File(driveFolder, "readme.txt").exists());

        // copy from the drive to the phone and back, with progress
        final File phone = tmp.newFolder("phone");
        final List<Long> progress = Collections.synchronizedList(new ArrayList<Long>());
        // Copies drive to phone, with an ofJavaIo path as the target; every progress call records
        // the done count.
        assertTrue(await(() -> FileOperations2.copy(StoragePath.ofStorageSdk("/usb1/Docs/moved.txt"),
                StoragePath.ofJavaIo(new File(phone, "copy.txt").getPath()), false,
                (done, total) -> progress.add(done))).isOk());
        assertEquals("hello drive", new String(Files.readAllBytes(new File(phone, "copy.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(progress.isEmpty());

        final File local = new File(phone, "local.bin");
        // 300,000 bytes in a repeating 0..255 pattern, so a dropped or shifted chunk fails
        // assertArrayEquals.
        final byte[] payload = new byte[300_000];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        Files.write(local.toPath(), payload);
        assertTrue(await(() -> FileOperations2.copy(StoragePath.ofJavaIo(local.getPath()),
                StoragePath.ofStorageSdk("/usb1/Music/local.bin"), false, (done, total) -> true)).isOk());
        assertArrayEquals(payload, Files.readAllBytes(new File(driveFolder, "Music/local.bin").toPath()));

        // move from the phone to the drive removes the phone's copy
        final StorageError moveError = await(() -> FileOperations2.move(StoragePath.ofJavaIo(local.getPath()),
                StoragePath.ofStorageSdk("/usb1/Music/moved.bin"), false, (done, total) -> true));
        assertTrue(String.valueOf(moveError), moveError.isOk());
        assertTrue(new File(driveFolder, "Music/moved.bin").isFile());
        assertFalse(local.exists());

        // the size of a folder's tree
        final Pair<Boolean, Long> availability = await(() -> FileOperations2.getAvailability(StoragePath.ofStorageSdk("/usb1/Music")));
        assertTrue(availability.first);
        // Music now holds local.bin and moved.bin, 300,000 bytes each, so the tree size is
        // 600,000.
        assertEquals(2L * payload.length, (long) availability.second);

        // delete on the drive
        assertTrue(await(() -> FileOperations2.delete(StoragePath.ofStorageSdk("/usb1/Docs"))).isOk());
        assertFalse(new File(driveFolder, "Docs").exists());

        // space of the volume
        final long total = await(() -> FileOperations2.getTotalSpace(StoragePath.ofStorageSdk("/usb1")));
        final long free = await(() -> FileOperations2.getFreeSpace(StoragePath.ofStorageSdk("/usb1")));
        // The volume's total space equals the total space the folder's file system reports.
        assertEquals(driveFolder.getTotalSpace(), total);
        assertTrue(free > 0 && free <= total);
    }

    @Test
    public void theMediaServerServesADriveFileOverHttp() throws Exception {
        VolumeRepository.initialize(app);
        attachDrive();
        assertTrue(await(() -> VolumeRepository.mount("usb1", true)).isOk());

        // AsyncCall turns the callback API into a value that await can wait for.
        final Boolean started = await(() -> new AsyncCall<Boolean>() {
            @Override
            public void execute() {
                MediaServerHelper.requestStart(this::complete);
            }
        }.run());
        assertTrue(started);
        final String base = await(() -> new AsyncCall<String>() {
            @Override
            public void execute() {
                MediaServerHelper.requestPath(this::complete);
            }
        }.run());
        assertNotNull(base);
        assertTrue(base.startsWith("http://127.0.0.1:"));

        final HttpURLConnection connection = (HttpURLConnection) new URL(base + "/usb1/readme.txt").openConnection();
        // "bytes=6-" asks for offset 6 to the end of "hello drive", which gives "drive" with a 206
        // partial response.
        connection.setRequestProperty("Range", "bytes=6-");
        assertEquals(206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertEquals("drive", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        assertTrue(await(() -> new AsyncCall<Boolean>() {
            @Override
            public void execute() {
                MediaServerHelper.requestStop(this::complete);
            }
        }.run()));
    }

    @Test
    public void aDiskImageIsAttachedAndDetachedInTestMode() throws Exception {
        VolumeRepository.initialize(app);
        // The image file stays empty; its path is paired with imageFolder, so the attached volume
        // lists inside.txt.
        final File image = tmp.newFile("disk.img");
        final File imageFolder = tmp.newFolder("image");
        Files.write(new File(imageFolder, "inside.txt").toPath(), "image".getBytes(StandardCharsets.UTF_8));
        ShadowNativeBridge.insert(image.getPath(), imageFolder);
        // A null intent registers the listener without a device to attach.
        StorageManager2.INSTANCE.register(app, null, listener);

        // Set before attachImage so the image is mounted read-write as soon as it attaches; the
        // label is then read from the volume rather than assumed.
        StorageFacade.setMountMode(StorageVolume.AttachMode.FS_ATTACH_READ_WRITE);
        StorageFacade.attachImage(image.getPath());
        idleUntil(() -> events.contains("attached " + image.getPath()));
        final VolumeInfo volume = onlyVolume();
        assertTrue(volume.isMounted());
        assertTrue(await(() -> FileOperations2.exists(StoragePath.ofStorageSdk("/" + volume.getLabel() + "/inside.txt"))));

        StorageFacade.detachDevice(image.getPath());
        idleUntil(() -> events.contains("detached " + image.getPath()));
        assertEquals(0, await(() -> VolumeRepository.loadVolumes(true)).length);
    }
}
