/*
 * Backs up and restores the app's shared-preference XML files plus every regular file under the
 * directory returned by BackupUtils.getBackupRoot, using Android's key/value backup.
 * getBackupFiles gathers both sets into one sorted map keyed by backup name, and onBackup writes
 * each entry as an entity. onRestore maps each key back to a file path by its leading segment and
 * writes the bytes there. Both passes hold BackupUtils.lock, so code that synchronizes on the same
 * lock cannot interleave with them.
 */
package com.torvibex.tcplugins_ntfs_rp.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import util.BackupUtils;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class PluginBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
    }

    /**
     * Recursively adds every regular file below entry to fileMap, keying each by basePath plus the
     * slash-joined names beneath it; for example, a file b.dat inside folder a under base "/root"
     * gets the key "/root/a/b.dat". A missing or non-directory entry adds nothing, and a null
     * listing (an I/O error) is treated as empty.
     */
    private static void collectFiles(String basePath, File entry, Map<String, File> fileMap) {
        if (!entry.exists() || !entry.isDirectory()) {
            return;
        }

        File[] children = entry.listFiles();
        if (children != null) {
            for (File file : children) {
                String path = basePath + "/" + file.getName();
                if (file.isFile()) {
                    fileMap.put(path, file);
                } else if (file.isDirectory()) {
                    collectFiles(path, file, fileMap);
                }
            }
        }
    }

    /**
     * Preference files are keyed by bare file name, such as "settings.xml", while backup-root
     * files get keys that start with "/" plus the root's name; onRestore relies on that leading
     * segment to tell the two apart. The TreeMap keeps keys sorted, so entities are written in a
     * stable order.
     */
    private Map<String, File> getBackupFiles() {
        File prefsDir = new File(getSharedPrefsPath());
        File[] files = prefsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });
        Map<String, File> fileMap = new TreeMap<>();
        if (files != null) {
            for (File file : files) {
                fileMap.put(file.getName(), file);
            }
        }

        File backupDir = BackupUtils.getBackupRoot(this);
        String path = "/" + backupDir.getName();
        collectFiles(path, backupDir, fileMap);

        return fileMap;
    }

    private String getSharedPrefsPath() {
        return getApplicationInfo().dataDir + "/shared_prefs";
    }

    /**
     * Compares canonical paths, which resolves ".." and symlinks, so a key like "../other.xml"
     * that would land outside baseDir yields false. The separator is appended before the prefix
     * test so that a sibling such as "/data/prefs2/x" does not count as inside "/data/prefs".
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Reads the file with a single read call and returns null if that call delivered fewer bytes
     * than file.length() reported or threw an IOException; onBackup treats null as a reason to
     * leave the file out.
     */
    private static byte[] readFileBytes(File file) {
        byte[] bytes = null;
        int fileSize = (int) file.length();

        FileInputStream fis = null;
        try {
            bytes = new byte[fileSize];
            fis = new FileInputStream(file);

            if (fis.read(bytes) != fileSize) {
                bytes = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * Overwrites file with data, creating it if absent; failures are only printed, so the caller
     * cannot tell whether a write failed.
     */
    private static void writeFileBytes(byte[] data, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every pass writes each collected file in full; oldState is not read and newState is not
     * written, so nothing is compared against the previous backup. A file whose read returns null
     * gets no entity header at all.
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        synchronized (BackupUtils.lock) {
            PluginLog.logDebug("*** onBackup ***");
            Map<String, File> fileMap = getBackupFiles();

            if (!fileMap.isEmpty()) {
                for (Map.Entry<String, File> entry : fileMap.entrySet()) {
                    byte[] buffer = readFileBytes(entry.getValue());
                    PluginLog.logDebug("*** going to write: " + entry.getKey() +
                            ", size: " + entry.getValue().length() + " bytes");
                    if (buffer != null) {
                        data.writeEntityHeader(entry.getKey(),
                                (int) entry.getValue().length());
                        data.writeEntityData(buffer, buffer.length);
                    }
                }
            } else {
                PluginLog.logDebug("*** nothing to backup ***");
            }
        }
    }

    /**
     * Each entity must be either read or skipped before readNextHeader is called again, which is
     * why rejected keys call skipEntityData.
     */
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        synchronized (BackupUtils.lock) {
            PluginLog.logDebug("*** onRestore ***");

            File backupDir = BackupUtils.getBackupRoot(this);
            String backupPath = backupDir.getAbsolutePath();
            String dirName = "/" + backupDir.getName();

            while (data.readNextHeader()) {
                String key = data.getKey();
                int dataSize = data.getDataSize();

                // keys starting with the backup root's name go back under it, the rest are shared preferences
                File file;
                File baseDir;
                // For example, with a root named "bk" at /data/x/bk, the key "/bk/a/b.dat" maps to
                // /data/x/bk/a/b.dat, while the key "settings.xml" maps to
                // shared_prefs/settings.xml under the data directory.
                if (key.startsWith(dirName)) {
                    baseDir = new File(backupPath);
                    file = new File(backupPath + key.substring(dirName.length()));
                } else {
                    baseDir = new File(getSharedPrefsPath());
                    file = new File(getSharedPrefsPath(), key);
                }
                if (!isInsideDir(baseDir, file)) {
                    PluginLog.logDebug("*** skipping restore entry: " + key);
                    data.skipEntityData();
                    continue;
                }
                PluginLog.logDebug("*** going to restore: " + key + ", size: " + dataSize + " bytes");
                PluginLog.logDebug("*** restore file path: " + file.getAbsolutePath());

                byte[] buffer = new byte[dataSize];
                data.readEntityData(buffer, 0, dataSize);
                // create the directory
                File dir = file.getParentFile();
                if (dir != null) {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }
                writeFileBytes(buffer, file);
            }
        }
    }
}
