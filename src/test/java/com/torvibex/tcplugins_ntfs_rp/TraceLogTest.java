/*
 * Tests what PluginLog writes, as recorded by ShadowLog under the tag VendorTCPlugin. setUp clears
 * the recorded logs. tearDown turns tracing off because the enabled flag is set through a static
 * call and would carry into later tests. logDebug writes only while tracing is enabled and
 * prefixes each line with the caller's class and method. emit writes at ERROR level, including the
 * throwable text, even when tracing is off.
 */
package com.torvibex.tcplugins_ntfs_rp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The debug-trace toggle and the lines PluginLog writes through the app's log tree. */
@RunWith(RobolectricTestRunner.class)
public class TraceLogTest {

    @Before
    public void setUp() {
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        PluginLog.setEnabled(false);
    }

    private static List<ShadowLog.LogItem> pluginLines() {
        // Keeps only lines with PluginLog's tag, so log output from other components cannot change
        // the counts.
        List<ShadowLog.LogItem> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("VendorTCPlugin".equals(item.tag)) {
                lines.add(item);
            }
        }
        return lines;
    }

    @Test
    public void debugLinesAreWrittenOnlyWhileTraceIsOn() {
        final List<Boolean> changes = new ArrayList<>();
        // The listener records every value it is told about; only the last is checked, and it must
        // be true after setEnabled(true).
        PluginLog.addListener(new PluginLog.DebugListener() {
            @Override
            public void onEnabledChanged(boolean enabled) {
                changes.add(enabled);
            }
        });

        PluginLog.logDebug("before");
        // Tracing is still off at this point, so logDebug must have written nothing.
        assertTrue(pluginLines().isEmpty());

        PluginLog.setEnabled(true);
        PluginLog.logDebug("traced");

        List<ShadowLog.LogItem> lines = pluginLines();
        assertEquals(1, lines.size());
        assertEquals(Log.DEBUG, lines.get(0).type);
        // The caller's class and method lead the message.
        assertTrue(lines.get(0).msg, lines.get(0).msg.startsWith("[TraceLogTest:debugLinesAreWrittenOnlyWhileTraceIsOn:"));
        // Whatever PluginLog puts between the method name and the closing bracket is not checked;
        // the text must follow "]: ".
        assertTrue(lines.get(0).msg.endsWith("]: traced"));
        assertEquals(true, changes.get(changes.size() - 1));
    }

    @Test
    public void emitWritesThrowablesEvenWhenTraceIsOff() {
        assertFalse(PluginLog.isEnabled());
        // The call is made from run() of an anonymous class, to check how such callers are named
        // in the prefix.
        new Runnable() {
            @Override
            public void run() {
                PluginLog.emit("failed", new IllegalStateException("boom"));
            }
        }.run();

        List<ShadowLog.LogItem> lines = pluginLines();
        assertEquals(1, lines.size());
        assertEquals(Log.ERROR, lines.get(0).type);
        // An anonymous class is named by its enclosing class.
        assertTrue(lines.get(0).msg, lines.get(0).msg.startsWith("[TraceLogTest:run:"));
        // The throwable appears in its toString form: the class name, a colon, then the message.
        assertTrue(lines.get(0).msg.contains("java.lang.IllegalStateException: boom"));
    }
}
