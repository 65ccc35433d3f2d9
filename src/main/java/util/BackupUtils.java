/*
 * Reuses AppStorage's folder and lock instead of making its own. Holding lock here therefore
 * excludes any code synchronizing on AppStorage.LOCK, and the backup root is the same files
 * folder.
 */
package util;

import android.content.Context;

import java.io.File;

/**
 * The folder whose files are backed up with the app's settings, and the lock held while they are
 * written or backed up. It is the app storage folder, so both share AppStorage's lock.
 */
public final class BackupUtils {

    public static final Object lock = AppStorage.LOCK;

    private BackupUtils() {
    }

    public static File getBackupRoot(Context context) {
        return AppStorage.getStorageDir(context);
    }
}
