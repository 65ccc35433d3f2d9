package logging;

import android.util.Log;

/**
 * The tag kept in o is the name the factory passes in, already shortened to at most 23 characters.
 */
class AndroidLogger extends org.slf4j.helpers.b_2 {
    AndroidLogger(String name) {
        this.o = name;
    }

    /**
     * Formatting happens only after the tag passes Log.isLoggable, so disabled levels skip the
     * formatting cost. The second part of the formatted result is passed on as the throwable.
     */
    private void logFormatted(int priority, String format, Object... args) {
        if (isLoggable(priority)) {
            org.slf4j.helpers.a_2 ft = org.slf4j.helpers.c_2.a(format, args);
            logMessage(priority, ft.a(), ft.b());
        }
    }

    private boolean isLoggable(int level) {
        return Log.isLoggable(this.o, level);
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
        android.util.Log.println(priority, this.o, message);
    }

    /**
     * Numeric priorities follow the android.util.Log constants: 2 VERBOSE, 3 DEBUG, 4 INFO, 5
     * WARN, 6 ERROR.
     */
    @Override
    public void B(String msg) {
        logWithThrowable(3, msg, null);
    }

    @Override
    public void C(String format, Object arg1, Object arg2) {
        logFormatted(6, format, arg1, arg2);
    }

    @Override
    public void D(String format, Object... arguments) {
        logFormatted(6, format, arguments);
    }

    @Override
    public void F(String format, Object arg) {
        logFormatted(3, format, arg);
    }

    @Override
    public void j(String msg) {
        logWithThrowable(4, msg, null);
    }

    @Override
    public void l(String format, Object arg) {
        logFormatted(6, format, arg);
    }

    @Override
    public void m(String format, Object arg) {
        logFormatted(4, format, arg);
    }

    @Override
    public void o(String format, Object arg) {
        logFormatted(5, format, arg);
    }

    @Override
    public void q(String format, Object... arguments) {
        logFormatted(3, format, arguments);
    }

    @Override
    public void r(String format, Object arg1, Object arg2) {
        logFormatted(3, format, arg1, arg2);
    }

    @Override
    public void s(String msg, Throwable t) {
        logWithThrowable(5, msg, t);
    }

    @Override
    public void t(String msg) {
        logWithThrowable(6, msg, null);
    }

    @Override
    public void v(String format, Object arg) {
        logFormatted(2, format, arg);
    }

    @Override
    public void w(String msg, Throwable t) {
        logWithThrowable(6, msg, t);
    }

    @Override
    public void y(String format, Object arg1, Object arg2) {
        logFormatted(4, format, arg1, arg2);
    }
}
