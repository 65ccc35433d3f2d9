/*
 * Wraps a start-server result and its callback as a Runnable, so the call state can run the
 * delivery through StartServerCallback.invokeCallback.
 */
package com.galmefen.storage_sdk;

public final class BooleanDeliveryTask implements Runnable {
    public final MediaServerHelper.StartCallback callback;
    public final boolean result;

    public BooleanDeliveryTask(MediaServerHelper.StartCallback callback, boolean result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        StartServerCallback.invokeCallback(callback, result);
    }
}
