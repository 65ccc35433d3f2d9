package com.galmefen.storage_sdk;

import static com.galmefen.storage_sdk.StorageTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import java.io.File;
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
import org.robolectric.shadows.ShadowStatFs;

import app.storage.StorageManager2;

/** The rules the client operations rest on: the path type picks the route; progress and cancel. */
@RunWith(RobolectricTestRunner.class)
public class StorageClientRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;
    private File driveFolder;
    private File phone;

    @Before
    public void setUp() throws Exception {
        app = StorageTestSupport.reset();
        driveFolder = tmp.newFolder("drive");
        phone = tmp.newFolder("phone");
        Files.write(new File(driveFolder, "same.txt").toPath(), "drive".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(phone, "same.txt").toPath(), "phone".getBytes(StandardCharsets.UTF_8));
        StorageTestSupport.mountDrive(app, driveFolder, false);
    }

    @After
    public void tearDown() {
        System.clearProperty("usb.drive");
        StorageManager2.INSTANCE.unregister(app);
    }

    private static String readAll(final StoragePath path) throws Exception {
        final byte[] buffer = new byte[32];
        final Pair<StorageError, Integer> result = await(() -> new AsyncCall<Pair<StorageError, Integer>>() {
            @Override
            public void execute() {
                StorageOperations.readFile(path, 0, buffer, 0, buffer.length, (error, count) -> complete(new Pair<>(error, count)));
            }
        }.run());
        assertTrue(String.valueOf(result.first), result.first.isOk());
        return new String(buffer, 0, result.second, StandardCharsets.UTF_8);
    }

    @Test
    public void thePathTypePicksThePhoneTheDriveOrTheDocumentProvider() throws Exception {
        assertEquals("phone", readAll(StoragePath.ofJavaIo(new File(phone, "same.txt").getPath())));
        assertEquals("drive", readAll(StoragePath.ofStorageSdk("/usb1/same.txt")));

        // A SAF document goes to its provider, not to the drive or the phone's files: here no
        // provider holds it.
        final Pair<StorageError, FileInfo> saf = await(() -> new AsyncCall<Pair<StorageError, FileInfo>>() {
            @Override
            public void execute() {
                StorageOperations.getFileInfo(safPath("content://com.android.externalstorage.documents/tree/primary%3Asame.txt"),
                        (error, info) -> complete(new Pair<>(error, info)));
            }
        }.run());
        assertEquals(StorageError.notFound(), saf.first);
        assertNull(saf.second);

        // The space of a SAF path is its volume's, in bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 40, 30);
        final StoragePath document = safPath("content://com.android.externalstorage.documents/tree/primary%3Asame.txt");
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, (long) await(() -> FileOperations2.getTotalSpace(document)));
        assertEquals(30L * ShadowStatFs.BLOCK_SIZE, (long) await(() -> FileOperations2.getFreeSpace(document)));
    }

    /** A SAF path as the host sends it: StoragePath's parcel form with the SAF_CLIENT type. */
    private static StoragePath safPath(String uri) {
        final android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            parcel.writeByte((byte) StoragePath.StorageType.SAF_CLIENT.ordinal());
            parcel.writeString(uri);
            parcel.setDataPosition(0);
            return StoragePath.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void progressGrowsWithinTheTotalAndAFalseAnswerCancelsTheCopy() throws Exception {
        final File big = new File(phone, "big.bin");
        final byte[] payload = new byte[3 * 1024 * 1024];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 31);
        }
        Files.write(big.toPath(), payload);

        final List<long[]> progress = Collections.synchronizedList(new ArrayList<long[]>());
        assertTrue(await(() -> FileOperations2.copy(StoragePath.ofJavaIo(big.getPath()),
                StoragePath.ofStorageSdk("/usb1/big.bin"), false,
                (done, total) -> progress.add(new long[] {done, total}))).isOk());
        // The byte reports carry the file's size as the total and a growing done count within it
        // (the walk also asks before each item, with its place in the tree).
        long before = -1;
        int byteReports = 0;
        for (long[] report : progress) {
            if (report[1] == payload.length) {
                assertTrue(report[0] >= before && report[0] <= report[1]);
                before = report[0];
                byteReports++;
            }
        }
        assertTrue(byteReports > 1);

        // The person cancels at the first report of copied bytes: the copy stops with cancel.
        final StorageError cancelled = await(() -> FileOperations2.copy(StoragePath.ofJavaIo(big.getPath()),
                StoragePath.ofStorageSdk("/usb1/again.bin"), false, (done, total) -> total != payload.length));
        assertEquals(StorageError.cancel(), cancelled);
        final File partial = new File(driveFolder, "again.bin");
        assertFalse(partial.exists() && partial.length() == payload.length);

        // Between two folders of the phone, a cancel before the first item stops the copy too.
        final StorageError local = await(() -> FileOperations2.copy(StoragePath.ofJavaIo(big.getPath()),
                StoragePath.ofJavaIo(new File(phone, "copy.bin").getPath()), false, (done, total) -> false));
        assertEquals(StorageError.cancel(), local);
    }

    @Test
    public void aFileCutShortWhileItIsCopiedEndsTheCopy() throws Exception {
        final File shrinking = new File(phone, "shrinking.bin");
        Files.write(shrinking.toPath(), new byte[3 * 1024 * 1024]);
        // Another app empties the file as its copy starts: the copy ends at the end of its data.
        final StorageError error = await(() -> FileOperations2.copy(StoragePath.ofJavaIo(shrinking.getPath()),
                StoragePath.ofStorageSdk("/usb1/shrinking.bin"), false, (done, total) -> {
                    try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(shrinking, "rw")) {
                        file.setLength(0);
                    } catch (java.io.IOException ignored) {
                    }
                    return true;
                }));
        assertTrue(error.isOk());
    }
}
