/*
 * Adds the stack trace to the message when a throwable is given, stores the line with a
 * millisecond timestamp in a bounded in-memory buffer, then forwards it to the sink. Logs calls
 * print and getRecentLines, and both lock the buffer, so concurrent writers and readers only ever
 * see whole lines.
 */
package app.logging;

import android.util.Log;

import java.util.ArrayDeque;

/**
 * Turns messages and throwables into lines for its sink, and keeps the latest lines so they can be
 * attached to a bug report.
 */
public class LogTree {
    private static final int MAX_RECENT_LINES = 500;

    private final LogSink sink;
    private final ArrayDeque<String> recent = new ArrayDeque<>();

    public LogTree(LogSink sink) {
        this.sink = sink;
    }

    void print(int level, String tag, String message, Throwable throwable) {
        if (throwable != null) {
            message = message + "\n" + Log.getStackTraceString(throwable);
        }
        synchronized (recent) {
            // Once 500 lines are held the oldest is dropped, so the buffer never grows past that
            // size.
            if (recent.size() == MAX_RECENT_LINES) {
                recent.removeFirst();
            }
            recent.addLast(System.currentTimeMillis() + " " + message);
        }
        sink.write(level, tag, message);
    }

    String getRecentLines() {
        StringBuilder result = new StringBuilder();
        synchronized (recent) {
            for (String line : recent) {
                result.append(line).append('\n');
            }
        }
        return result.toString();
    }
}
