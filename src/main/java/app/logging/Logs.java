/*
 * Static front for logging: install a LogTree, then print and printThrowable forward to it at
 * debug and error level under the tag "Logs". Each method copies the volatile field into a local
 * first, so a concurrent install cannot swap the tree between the null check and the call.
 */
package app.logging;

import android.util.Log;

/**
 * Static entry of the app's logging: lines go to the installed LogTree, none before one is
 * installed.
 */
public final class Logs {
    private static final String TAG = "Logs";
    private static volatile LogTree tree;

    private Logs() {
    }

    public static void install(LogTree logTree) {
        tree = logTree;
    }

    public static void print(String message) {
        LogTree current = tree;
        if (current != null) {
            current.print(Log.DEBUG, TAG, message, null);
        }
    }

    public static void printThrowable(Throwable throwable, String message) {
        LogTree current = tree;
        if (current != null) {
            current.print(Log.ERROR, TAG, message, throwable);
        }
    }

    /**
     * The latest lines printed since start, oldest first; empty before a tree is installed.
     */
    public static String getRecentLines() {
        LogTree current = tree;
        return current != null ? current.getRecentLines() : "";
    }
}
