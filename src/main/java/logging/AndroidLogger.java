/*
 * Adapts the SLF4J Logger API onto android.util.Log, mapping trace to VERBOSE and debug, info,
 * warn and error to the matching Android priorities. Every log call first asks Log.isLoggable for
 * this logger's tag and priority, so disabled levels cost no formatting. Placeholder messages go
 * through MessageFormatter, while plain messages are written as given. Any Throwable is appended
 * as a stack trace before Log.println writes the text.
 */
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
     * arrayFormat fills {} placeholders in order. When the last argument is a Throwable no
     * placeholder consumes, it comes back through getThrowable() and is appended like an explicit
     * one. Example: error("failed {}", id, ex) prints the id and then the stack trace of ex.
     */
    private void logFormatted(int priority, String format, Object... args) {
        if (isLoggable(priority)) {
            org.slf4j.helpers.FormattingTuple ft = org.slf4j.helpers.MessageFormatter.arrayFormat(format, args);
            logMessage(priority, ft.getMessage(), ft.getThrowable());
        }
    }

    /**
     * The same check backs every isXxxEnabled method, so a caller's guard agrees with whether a
     * message would be written. Log.isLoggable can throw for tags longer than 23 characters.
     */
    private boolean isLoggable(int level) {
        return Log.isLoggable(this.name, level);
    }

    private void logWithThrowable(int priority, String message, Throwable t) {
        if (isLoggable(priority)) {
            logMessage(priority, message, t);
        }
    }

    /**
     * A newline separates message and trace; with t null the message is written unchanged, in one
     * println call.
     */
    private void logMessage(int priority, String message, Throwable t) {
        if (t != null) {
            message = message + '\n' + Log.getStackTraceString(t);
        }
        android.util.Log.println(priority, this.name, message);
    }

    @Override
    public void debug(String msg) {
        // Single-string methods bypass the formatter, so braces in msg are printed literally.
        logWithThrowable(Log.DEBUG, msg, null);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        logFormatted(Log.ERROR, format, arg1, arg2);
    }

    @Override
    public void error(String format, Object... arguments) {
        logFormatted(Log.ERROR, format, arguments);
    }

    @Override
    public void debug(String format, Object arg) {
        logFormatted(Log.DEBUG, format, arg);
    }

    @Override
    public void info(String msg) {
        logWithThrowable(Log.INFO, msg, null);
    }

    @Override
    public void error(String format, Object arg) {
        logFormatted(Log.ERROR, format, arg);
    }

    @Override
    public void info(String format, Object arg) {
        logFormatted(Log.INFO, format, arg);
    }

    @Override
    public void warn(String format, Object arg) {
        logFormatted(Log.WARN, format, arg);
    }

    @Override
    public void debug(String format, Object... arguments) {
        logFormatted(Log.DEBUG, format, arguments);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        logFormatted(Log.DEBUG, format, arg1, arg2);
    }

    @Override
    public void warn(String msg, Throwable t) {
        logWithThrowable(Log.WARN, msg, t);
    }

    @Override
    public void error(String msg) {
        logWithThrowable(Log.ERROR, msg, null);
    }

    @Override
    public void trace(String format, Object arg) {
        logFormatted(Log.VERBOSE, format, arg);
    }

    @Override
    public void error(String msg, Throwable t) {
        logWithThrowable(Log.ERROR, msg, t);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        logFormatted(Log.INFO, format, arg1, arg2);
    }

    @Override
    public boolean isTraceEnabled() {
        return isLoggable(Log.VERBOSE);
    }

    @Override
    public void trace(String msg) {
        logWithThrowable(Log.VERBOSE, msg, null);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        logFormatted(Log.VERBOSE, format, arg1, arg2);
    }

    @Override
    public void trace(String format, Object... arguments) {
        logFormatted(Log.VERBOSE, format, arguments);
    }

    @Override
    public void trace(String msg, Throwable t) {
        logWithThrowable(Log.VERBOSE, msg, t);
    }

    @Override
    public boolean isDebugEnabled() {
        return isLoggable(Log.DEBUG);
    }

    @Override
    public void debug(String msg, Throwable t) {
        logWithThrowable(Log.DEBUG, msg, t);
    }

    @Override
    public boolean isInfoEnabled() {
        return isLoggable(Log.INFO);
    }

    @Override
    public void info(String format, Object... arguments) {
        logFormatted(Log.INFO, format, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        logWithThrowable(Log.INFO, msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
        return isLoggable(Log.WARN);
    }

    @Override
    public void warn(String msg) {
        logWithThrowable(Log.WARN, msg, null);
    }

    @Override
    public void warn(String format, Object... arguments) {
        logFormatted(Log.WARN, format, arguments);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        logFormatted(Log.WARN, format, arg1, arg2);
    }

    /**
     * Uses the same check as every error overload, so when this returns false none of them writes
     * anything.
     */
    @Override
    public boolean isErrorEnabled() {
        return isLoggable(Log.ERROR);
    }
}
