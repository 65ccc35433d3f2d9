/*
 * Round-trips PluginBackupAgent through Robolectric's backup shadows. The first test writes a
 * preference and a file under BackupUtils.getBackupRoot and runs onBackup into a BackupDataOutput,
 * then checks the keys. It deletes both files and restores them from a BackupDataInput built from
 * the recorded entities. Keys come in two forms: files under the backup root are keyed "/", the
 * root folder's name, then the relative path, and the preferences file is keyed by its bare file
 * name. The second test restores keys containing ".." and checks that nothing lands outside its
 * folder, while a later valid entry is still written.
 */
package com.torvibex.tcplugins_ntfs_rp.backup;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import util.BackupUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A backup written by the agent restores the preferences and the files under the backup root. */
@RunWith(RobolectricTestRunner.class)
public class PluginBackupAgentTest {

    private static void write(File file, String text) throws IOException {
        // The result of mkdirs is ignored; opening the stream fails if the folder could not be
        // made.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws IOException {
        // Reads the whole file as UTF-8, matching how write stores text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static BackupDataInput input(List<BackupDataEntity> entities) {
        BackupDataInputBuilder builder = BackupDataInputBuilder.newBuilder();
        // Entities are added in the given order, so a restore sees them exactly as the backup
        // wrote them.
        for (BackupDataEntity entity : entities) builder.addEntity(entity);
        return builder.build();
    }

    @Test
    public void backupRestoresPreferencesAndFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dark_theme_on", true).commit();
        File root = BackupUtils.getBackupRoot(context);
        File nested = new File(root, "trials/google.bin");
        write(nested, "trial data");

        PluginBackupAgent agent = Robolectric.buildBackupAgent(PluginBackupAgent.class).create().get();
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        // Old and new state descriptors are null; the test checks only the entities written.
        agent.onBackup(null, output, null);
        List<BackupDataEntity> entities = shadowOf(output).getEntities();
        List<String> keys = new ArrayList<>();
        for (BackupDataEntity entity : entities) keys.add(entity.key());
        // For example, a root folder named R gives the key "/R/trials/google.bin".
        assertTrue(keys.toString(), keys.contains("/" + root.getName() + "/trials/google.bin"));
        // The default preferences file is named after the package plus "_preferences.xml", which
        // is Android's naming for default shared preferences.
        String prefsFile = context.getPackageName() + "_preferences.xml";
        assertTrue(keys.toString(), keys.contains(prefsFile));

        // a new device: nothing there yet
        File prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs/" + prefsFile);
        // The saved text is compared byte for byte after the restore.
        String savedPrefs = read(prefs);
        assertTrue(prefs.delete());
        assertTrue(nested.delete());

        // Restores with app version code 1 and a null new-state descriptor.
        agent.onRestore(input(entities), 1, null);
        assertEquals("trial data", read(nested));
        assertEquals(savedPrefs, read(prefs));
    }

    @Test
    public void entriesOutsideTheirFolderAreRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = BackupUtils.getBackupRoot(context);
        File dataDir = new File(context.getApplicationInfo().dataDir);
        List<BackupDataEntity> entities = new ArrayList<>();
        // "/root/../escaped.bin" would resolve to the root's parent, and "../escaped.xml", read
        // against shared_prefs, would resolve to the data folder itself; those are the two places
        // checked below.
        entities.add(BackupDataEntity.create("/" + root.getName() + "/../escaped.bin", "x"));
        entities.add(BackupDataEntity.create("../escaped.xml", "x"));
        entities.add(BackupDataEntity.create("/" + root.getName() + "/kept.bin", "kept"));

        PluginBackupAgent agent = Robolectric.buildBackupAgent(PluginBackupAgent.class).create().get();
        agent.onRestore(input(entities), 1, null);

        // Neither escape target may exist after the restore.
        assertFalse(new File(root.getParentFile(), "escaped.bin").exists());
        assertFalse(new File(dataDir, "escaped.xml").exists());
        // the entry after the refused ones is still read from the right place
        assertEquals("kept", read(new File(root, "kept.bin")));
    }
}
