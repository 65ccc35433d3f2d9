/*
 * Runnable that, when run, passes its stored path callback and path string to
 * GetPathCallback.invokeCallback, so the call can go to anything that takes a Runnable.
 */
package com.galmefen.storage_sdk;

public final class PathRunnable implements Runnable
{
    public final MediaServerHelper.PathCallback listener;
    public final String path;

    public PathRunnable(MediaServerHelper.PathCallback mediaServerCallback, String path) {
        this.listener = mediaServerCallback;
        this.path = path;
    }

    @Override
    public final void run() {
        GetPathCallback.invokeCallback(this.listener, this.path);
    }
}
