/*
 * Default LogTarget that passes each line to android.util.Log with its priority and tag unchanged.
 */
package app.logging;

import android.util.Log;

/**
 * Writes log lines to the system log.
 */
public class DefaultLogTarget implements LogTarget {
    @Override
    public void println(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
