/*
 * Static logging front end. The static initializer installs a LogTree over a LogForwarder into
 * Logs and starts disabled. logDebug and logIfEnabled emit only while enabled. emit prefixes the
 * message with a tag naming the calling class, method and line, then hands it to Logs. Writes that
 * reach the LogForwarder come back through forward to writeLog, which prints under a fixed tag.
 * setEnabled notifies the registered DebugListeners.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.text.TextUtils;

import app.logging.DefaultLogTarget;
import app.logging.LogTarget;
import app.logging.LogTree;
import app.logging.Logs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class PluginLog {
    private static boolean enabled;
    private static final Set<DebugListener> listeners;

    public interface DebugListener {
        void onEnabledChanged(boolean enabled);
    }

    public static final void forward(LogTarget target, int priority, String TAG, String message) {
        writeLog(target, priority, TAG, message);
    }

    public static final void addListener(DebugListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Listeners are notified on every call, even when the value is unchanged. Iterating over a
     * copy lets a listener register others during notification without breaking the loop.
     */
    public static final void setEnabled(boolean value) {
        enabled = value;
        Collection<DebugListener> copy = new ArrayList<DebugListener>(listeners);

        for (DebugListener listener: copy) {
            listener.onEnabledChanged(enabled);
        }
    }

    /**
     * Anonymous classes have an empty simple name, so the enclosing class is tried instead; for
     * example, an anonymous listener inside SelectVolumeImageActivity yields that name. Null gives
     * an empty string.
     */
    private static final String getClassSimpleName(Class<?> clazz) {
        if (clazz != null) {
            if (!TextUtils.isEmpty(clazz.getSimpleName())) {
                return clazz.getSimpleName();
            } else {
                return getClassSimpleName(clazz.getEnclosingClass());
            }
        }
        return "";
    }

    /**
     * Frames before the first PluginLog frame belong to getStackTrace itself. The scan skips to
     * that frame and then returns the first frame outside PluginLog, giving for example
     * "[TestModeActivity:onRequestPermissionsResult:776]: ". Classes that cannot be loaded are
     * skipped, and "[]: " is returned when no frame qualifies.
     */
    private static final String getCallerTag() {
        String logClassName = com.torvibex.tcplugins_ntfs_rp.PluginLog.class.getName();
        String TAG;

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        boolean found = false;
        // let's poll through it once to find the first call!
        // => the next once will be the one that we want to know about!
        for(int i = 0; i < stack.length; i++) {
            StackTraceElement ste = stack[i];
            try {
                if (found) {
                    if (!ste.getClassName().startsWith(logClassName)) {
                        Class<?> clazz = Class.forName(ste.getClassName());
                        TAG = "[" + getClassSimpleName(clazz) + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + "]: ";
                        return TAG;
                    }
                } else {
                    if (ste.getClassName().startsWith(logClassName)) {
                        found = true;
                    }
                }
            } catch (ClassNotFoundException ignore) {
            }
        }
        return "[]: ";
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    private static final void writeLog(LogTarget target, int type, String TAG, String data) {
        target.println(type, "VendorTCPlugin", data);
    }

    public static final void logDebug(String message) {
        logIfEnabled(message, null);
    }

    public static final void logIfEnabled(String message, Throwable throwable) {
        if (isEnabled()) {
            emit(message, throwable);
        }
    }

    public static final void emit(String message, Throwable throwable) {
        if (throwable == null) {
            Logs.print(getCallerTag() + message);
        } else {
            Logs.printThrowable(throwable, getCallerTag() + message);
        }
    }

    static {
        DefaultLogTarget defaultTarget = new DefaultLogTarget();
        Logs.install(new LogTree(new LogForwarder(defaultTarget)));
        enabled = false;
        listeners = new HashSet();
    }
}
