package logging;

import android.util.Log;

/**
 * The name field holds the tag the factory passes in, already shortened to at most 23 characters.
 */
class AndroidLogger extends org.slf4j.helpers.MarkerIgnoringBase {
    AndroidLogger(String name) {
        this.name = name;
    }

    /**
     * Formatting happens only after the tag passes Log.isLoggable, so disabled levels skip the
     * formatting cost. The second part of the formatted result is passed on as the throwable.
     */
    private void logFormatted(int priority, String format, Object... args) {
        if (isLoggable(priority)) {
            org.slf4j.helpers.FormattingTuple ft = org.slf4j.helpers.MessageFormatter.arrayFormat(format, args);
            logMessage(priority, ft.getMessage(), ft.getThrowable());
        }
    }

    private boolean isLoggable(int level) {
        return Log.isLoggable(this.name, level);
    }

    private void logWithThrowable(int priority, String message, Throwable t) {
        if (isLoggable(priority)) {
            logMessage(priority, message, t);
        }
    }

    /**
     * A non-null throwable's stack trace is appended after a newline, so a single println carries
     * both the message and the trace.
     */
    private void logMessage(int priority, String message, Throwable t) {
        if (t != null) {
            message = message + '\n' + Log.getStackTraceString(t);
        }
        android.util.Log.println(priority, this.name, message);
    }

    /**
     * Numeric priorities follow the android.util.Log constants: 2 VERBOSE, 3 DEBUG, 4 INFO, 5
     * WARN, 6 ERROR.
     */
    @Override
    public void debug(String msg) {
        logWithThrowable(3, msg, null);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        logFormatted(6, format, arg1, arg2);
    }

    @Override
    public void error(String format, Object... arguments) {
        logFormatted(6, format, arguments);
    }

    @Override
    public void debug(String format, Object arg) {
        logFormatted(3, format, arg);
    }

    @Override
    public void info(String msg) {
        logWithThrowable(4, msg, null);
    }

    @Override
    public void error(String format, Object arg) {
        logFormatted(6, format, arg);
    }

    @Override
    public void info(String format, Object arg) {
        logFormatted(4, format, arg);
    }

    @Override
    public void warn(String format, Object arg) {
        logFormatted(5, format, arg);
    }

    @Override
    public void debug(String format, Object... arguments) {
        logFormatted(3, format, arguments);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        logFormatted(3, format, arg1, arg2);
    }

    @Override
    public void warn(String msg, Throwable t) {
        logWithThrowable(5, msg, t);
    }

    @Override
    public void error(String msg) {
        logWithThrowable(6, msg, null);
    }

    @Override
    public void trace(String format, Object arg) {
        logFormatted(2, format, arg);
    }

    @Override
    public void error(String msg, Throwable t) {
        logWithThrowable(6, msg, t);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        logFormatted(4, format, arg1, arg2);
    }

    @Override
    public boolean isTraceEnabled() {
        return isLoggable(2);
    }

    @Override
    public void trace(String msg) {
        logWithThrowable(2, msg, null);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        logFormatted(2, format, arg1, arg2);
    }

    @Override
    public void trace(String format, Object... arguments) {
        logFormatted(2, format, arguments);
    }

    @Override
    public void trace(String msg, Throwable t) {
        logWithThrowable(2, msg, t);
    }

    @Override
    public boolean isDebugEnabled() {
        return isLoggable(3);
    }

    @Override
    public void debug(String msg, Throwable t) {
        logWithThrowable(3, msg, t);
    }

    @Override
    public boolean isInfoEnabled() {
        return isLoggable(4);
    }

    @Override
    public void info(String format, Object... arguments) {
        logFormatted(4, format, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        logWithThrowable(4, msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
        return isLoggable(5);
    }

    @Override
    public void warn(String msg) {
        logWithThrowable(5, msg, null);
    }

    @Override
    public void warn(String format, Object... arguments) {
        logFormatted(5, format, arguments);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        logFormatted(5, format, arg1, arg2);
    }

    @Override
    public boolean isErrorEnabled() {
        return isLoggable(6);
    }
}
