/*
 * Gets each line after LogTree has stored it in its buffer of recent lines.
 */
package app.logging;

/**
 * Receives each line a LogTree prints.
 */
public interface LogSink {
    void write(int level, String tag, String message);
}
