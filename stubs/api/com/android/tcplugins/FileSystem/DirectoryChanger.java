// Stand-in for the file manager's plug-in API (com.android.tcplugins.FileSystem, shipped with the host file
// manager app, served by no registry): asks the host app to show a directory. Here there is no host app, so
// it keeps the last directory asked for, which a run or test can read.
package com.android.tcplugins.FileSystem;

public final class DirectoryChanger {
    private static volatile String lastDirectory;

    private DirectoryChanger() {
    }

    public static void changeDirectory(String path) {
        lastDirectory = path;
    }

    /** The directory last asked for, or null. */
    public static String getLastDirectory() {
        return lastDirectory;
    }
}
