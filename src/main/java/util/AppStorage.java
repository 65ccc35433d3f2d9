/*
 * Points at the app's internal files folder and exposes one shared lock object for code that works
 * on files there.
 */
package util;

import android.content.Context;

import java.io.File;

/** The app's private storage folder, and the lock that serializes work on the licence data kept there. */
public class AppStorage {

    public static final Object LOCK = new Object();

    public static File getStorageDir(Context context) {
        return context.getFilesDir();
    }
}
