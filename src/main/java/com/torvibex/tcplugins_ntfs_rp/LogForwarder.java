/*
 * Log sink that passes each write to PluginLog.forward along with its target; there the caller's
 * tag is replaced by a fixed one.
 */
package com.torvibex.tcplugins_ntfs_rp;

import app.logging.LogSink;
import app.logging.LogTarget;

public final class LogForwarder implements LogSink {
    public final LogTarget logger;

    public LogForwarder(LogTarget logger) {
        this.logger = logger;
    }

    @Override
    public final void write(int level, String tag, String message) {
        PluginLog.forward(this.logger, level, tag, message);
    }
}
