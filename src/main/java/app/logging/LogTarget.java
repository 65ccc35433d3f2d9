/*
 * Final output stage for log lines, taking android.util.Log priority values.
 */
package app.logging;

/**
 * Where log lines finally go.
 */
public interface LogTarget {
    void println(int priority, String tag, String message);
}
