/*
 * Exercises the app's documents provider through a ContentResolver, as another app would, on a
 * drive folder that StorageTestSupport.Drive mounts under Robolectric. Document ids are
 * "USB/usb1/" followed by the path inside the drive. Every provider call runs inside await, and a
 * failure comes back as an ExecutionException with the provider's exception as its cause. The
 * second test builds a SAF_CLIENT StoragePath from a parcel and checks offset writes and reads
 * through StorageOperations. AsyncCall turns each callback into a result.
 */
package com.galmefen.storage_sdk;

import static com.galmefen.storage_sdk.StorageTestSupport.await;
import static com.galmefen.storage_sdk.StorageTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another app reads, writes, creates and changes the drive's documents through the documents provider. */
@RunWith(RobolectricTestRunner.class)
public class DocumentProviderJobTest {

    @Rule
    public final StorageTestSupport.Drive usb = new StorageTestSupport.Drive();

    @Test
    public void anotherAppWorksOnTheDriveDocuments() throws Exception {
        final File drive = usb.getRoot();
        // Written before mounting, so the file is already on the drive when the volume is mounted.
        Files.write(new File(drive, "readme.txt").toPath(), "hello drive".getBytes(StandardCharsets.UTF_8));
        final Context app = usb.mount(false);

        final ContentResolver resolver = app.getContentResolver();
        final String authority = app.getString(com.torvibex.tcplugins_ntfs_rp.StringIds.providerAuthority);
        // The volume's own document id; the ids of the documents on the drive extend it.
        final Uri volume = DocumentsContract.buildDocumentUri(authority, "USB/usb1");
        final Uri readme = DocumentsContract.buildDocumentUri(authority, "USB/usb1/readme.txt");
        assertEquals("hello drive", await(() -> {
            try (InputStream in = resolver.openInputStream(readme)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }));

        final Uri note = await(() -> DocumentsContract.createDocument(resolver, volume, "text/plain", "note.txt"));
        final Uri folder = await(() -> DocumentsContract.createDocument(resolver, volume, DocumentsContract.Document.MIME_TYPE_DIR, "Docs"));
        // The new document's id is the volume id followed by the given name, unchanged.
        assertEquals("USB/usb1/note.txt", DocumentsContract.getDocumentId(note));
        assertTrue(new File(drive, "Docs").isDirectory());
        await(() -> {
            try (OutputStream out = resolver.openOutputStream(note, "w")) {
                out.write("new bytes".getBytes(StandardCharsets.UTF_8));
            }
            return null;
        });
        final File written = new File(drive, "note.txt");
        // The written bytes reach the drive asynchronously, so the test idles until the file holds
        // them.
        idleUntil(() -> "new bytes".equals(new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8)));

        // Order matters. The copy uses the Uri the rename returned, and the move takes readme out
        // of the root. The delete then removes only the renamed original, leaving Docs alone in
        // the root.
        final Uri renamed = await(() -> DocumentsContract.renameDocument(resolver, note, "renamed.txt"));
        await(() -> DocumentsContract.copyDocument(resolver, renamed, folder));
        await(() -> DocumentsContract.moveDocument(resolver, readme, volume, folder));
        await(() -> DocumentsContract.deleteDocument(resolver, renamed));
        assertArrayEquals(new String[] {"Docs"}, drive.list());
        assertEquals("new bytes", new String(Files.readAllBytes(new File(drive, "Docs/renamed.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(drive, "Docs/readme.txt").isFile());

        // This document was never created. Opening it for reading fails with FileNotFoundException
        // and creates nothing on the drive.
        final Uri missing = DocumentsContract.buildDocumentUri(authority, "USB/usb1/missing.txt");
        final ExecutionException refused = assertThrows(ExecutionException.class, () -> await(() -> resolver.openFileDescriptor(missing, "r")));
        assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof FileNotFoundException);
        assertFalse(new File(drive, "missing.txt").exists());
    }

    @Test
    public void aSafDocumentIsWrittenAndReadAtTheOffset() throws Exception {
        usb.mount(false);
        final File doc = usb.newFile("doc.txt");
        Files.write(doc.toPath(), "hello drive".getBytes(StandardCharsets.UTF_8));
        // The parcel is filled in the order createFromParcel reads it: the type's ordinal as one
        // byte, then the Uri text. setDataPosition(0) rewinds it before reading.
        final android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeByte((byte) StoragePath.StorageType.SAF_CLIENT.ordinal());
        parcel.writeString(Uri.fromFile(doc).toString());
        parcel.setDataPosition(0);
        final StoragePath saf = StoragePath.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Writing these 5 bytes at offset 6 replaces "drive" in "hello drive" and keeps the length
        // at 11.
        final byte[] data = "DRIVE".getBytes(StandardCharsets.UTF_8);
        assertEquals(Integer.valueOf(5), await(() -> new AsyncCall<Integer>() {
            @Override
            public void execute() {
                // complete receives the byte count on success and -1 on error, so a failure shows
                // up as a mismatch against 5.
                StorageOperations.writeFile(saf, 6, data, 0, data.length, (error, count) -> complete(error.isOk() ? count : -1));
            }
        }.run()));
        assertEquals("hello DRIVE", new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8));
        // The 16-byte buffer asks for more than remains, and a read from offset 6 returns only the
        // 5 bytes left.
        final byte[] buffer = new byte[16];
        assertEquals(Integer.valueOf(5), await(() -> new AsyncCall<Integer>() {
            @Override
            public void execute() {
                StorageOperations.readFile(saf, 6, buffer, 0, buffer.length, (error, count) -> complete(error.isOk() ? count : -1));
            }
        }.run()));
        assertEquals("DRIVE", new String(buffer, 0, 5, StandardCharsets.UTF_8));
    }
}
