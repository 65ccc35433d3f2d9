/*
 * Runnable that, when run, passes its stored stop callback and flag to
 * StopServerCallback.invokeCallback, so the call can go to anything that takes a Runnable.
 */
package com.galmefen.storage_sdk;

public final class ActionRunnable implements Runnable
{
    public final MediaServerHelper.StopCallback listener;
    public final boolean enabled;

    public ActionRunnable(MediaServerHelper.StopCallback listener, boolean enabled) {
        this.listener = listener;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        StopServerCallback.invokeCallback(this.listener, this.enabled);
    }
}
