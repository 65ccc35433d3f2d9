/*
 * Wraps the process-wide LocalBroadcastManager so callers send and receive app-internal intents
 * through one small API. getInstance builds a new wrapper on each call, but every wrapper
 * delegates to the same manager, so a receiver can be unregistered through any instance, not only
 * the one it was registered with.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's in-process broadcasts. Every instance works on the one LocalBroadcastManager of the
 * process, so a receiver registered here also hears intents sent straight through
 * LocalBroadcastManager, and the other way round.
 */
public final class LocalBroadcast {
    private final LocalBroadcastManager manager;

    private LocalBroadcast(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static LocalBroadcast getInstance(Context context) {
        return new LocalBroadcast(LocalBroadcastManager.getInstance(context));
    }

    /**
     * Returns false when no registered receiver matched the intent.
     */
    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }
}
