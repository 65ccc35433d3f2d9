/*
 * Success listener for a task with no result that hands its weak reference and the always-null
 * Void result to StartupGuard.onDefaultsLoaded.
 */
package com.torvibex.tcplugins_ntfs_rp;

import java.lang.ref.WeakReference;

import com.google.android.gms.tasks.OnSuccessListener;

public final class WeakCallback implements OnSuccessListener<Void> {
    public final WeakReference target;

    public WeakCallback(WeakReference target) {
        this.target = target;
    }

    @Override
    public final void onSuccess(Void obj) {
        StartupGuard.onDefaultsLoaded(this.target, obj);
    }
}
