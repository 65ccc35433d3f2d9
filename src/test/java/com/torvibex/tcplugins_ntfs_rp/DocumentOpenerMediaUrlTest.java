/*
 * Writes a ten-byte file into the drive folder, mounts the drive read-only, and gives
 * DocumentOpener a documents-provider URI for it. The test then reads the ACTION_VIEW intent the
 * activity started and fetches that intent's URL over HTTP. Document id USB/usb1/song.bin must
 * become the path /usb1/song.bin on a loopback server, and the server must return the file's bytes
 * unchanged.
 */
package com.torvibex.tcplugins_ntfs_rp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.galmefen.storage_sdk.StorageTestSupport;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A drive document picked through the documents provider opens as the media server's URL. */
@RunWith(RobolectricTestRunner.class)
public class DocumentOpenerMediaUrlTest {

    @Rule
    public final StorageTestSupport.Drive drive = new StorageTestSupport.Drive();

    @Test
    public void aPickedDriveDocumentOpensThroughItsMediaUrl() throws Exception {
        Files.write(new File(drive.getRoot(), "song.bin").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        final Context app = drive.mount(true);

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Uri document = DocumentsContract.buildDocumentUri(app.getString(StringIds.providerAuthority), "USB/usb1/song.bin");
        DocumentOpener.getInstance().open(activity, document);

        // This is null if open started nothing, and the next line then fails with a
        // NullPointerException.
        final Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        final Uri mediaUrl = view.getData();
        // Only scheme, host and colon are fixed; the port is the server's choice, and the full URL
        // is shown on failure.
        assertTrue(mediaUrl.toString(), mediaUrl.toString().startsWith("http://127.0.0.1:"));
        assertEquals("/usb1/song.bin", mediaUrl.getPath());

        // The request runs on the test thread without idling the looper, so the response must
        // arrive without main-thread work.
        final HttpURLConnection connection = (HttpURLConnection) new URL(mediaUrl.toString()).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertEquals("0123456789", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
