package com.torvibex.tcplugins_ntfs_rp;

import java.lang.ref.WeakReference;

import app.tasks.Callback;

public final class WeakCallback implements Callback {
    public final WeakReference target;

    public WeakCallback(WeakReference target) {
        this.target = target;
    }

    @Override
    public final void onResult(Object obj) {
        // Passes the weak reference on as is, so this callback never keeps the target alive.
        StartupGuard.handleResult(this.target, (Void) obj);
    }
}
