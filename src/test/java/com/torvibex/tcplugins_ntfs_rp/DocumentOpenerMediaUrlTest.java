package com.torvibex.tcplugins_ntfs_rp;

import static com.galmefen.storage_sdk.StorageTestSupport.await;
import static com.galmefen.storage_sdk.StorageTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Pair;

import com.galmefen.storage_sdk.StorageDevice;
import com.galmefen.storage_sdk.StorageError;
import com.galmefen.storage_sdk.StorageTestSupport;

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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.storage.StorageManager2;
import drive.ShadowNativeBridge;
import launcher.UsbDrive;
import volume.VolumeRepository;

/** A drive document picked through the documents provider opens as the media server's URL. */
@RunWith(RobolectricTestRunner.class)
public class DocumentOpenerMediaUrlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;

    @After
    public void tearDown() {
        System.clearProperty("usb.drive");
        StorageManager2.INSTANCE.unregister(app);
    }

    @Test
    public void aPickedDriveDocumentOpensThroughItsMediaUrl() throws Exception {
        app = StorageTestSupport.reset();
        ShadowNativeBridge.reset();
        final File driveFolder = tmp.newFolder("drive");
        Files.write(new File(driveFolder, "song.bin").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        VolumeRepository.initialize(app);
        final List<String> attached = Collections.synchronizedList(new ArrayList<String>());
        StorageManager2.INSTANCE.register(app, new UsbDrive(app, driveFolder.getPath()).attach(null),
                new StorageManager2.StorageListener() {
                    @Override
                    public void onStorageChanged() {
                    }

                    @Override
                    public void onDevicesChanged(ArrayList<StorageDevice> a, ArrayList<StorageDevice> d,
                                                 ArrayList<Pair<StorageError, Pair<StorageDevice, android.hardware.usb.UsbDevice>>> c) {
                        if (!a.isEmpty()) {
                            attached.add("drive");
                        }
                    }
                });
        idleUntil(() -> !attached.isEmpty());
        assertTrue(await(() -> VolumeRepository.mount("usb1", true)).isOk());

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Uri document = DocumentsContract.buildDocumentUri(app.getString(StringIds.providerAuthority), "USB/usb1/song.bin");
        DocumentOpener.getInstance().open(activity, document);

        final Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        final Uri mediaUrl = view.getData();
        assertTrue(mediaUrl.toString(), mediaUrl.toString().startsWith("http://127.0.0.1:"));
        assertEquals("/usb1/song.bin", mediaUrl.getPath());

        final HttpURLConnection connection = (HttpURLConnection) new URL(mediaUrl.toString()).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertEquals("0123456789", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
