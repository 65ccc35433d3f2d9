/*
 * Wraps one StopCallback in a Runnable, so the false stop answer from MediaServerHelper can be run
 * later on whatever thread runs it.
 */
package com.galmefen.storage_sdk;

/**
 * Runs on a lost connection: answers the callback through MediaServerHelper.notifyStopFalse.
 */
final class StopErrorHandler implements Runnable {
    final MediaServerHelper.StopCallback callback;

    StopErrorHandler(MediaServerHelper.StopCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        MediaServerHelper.notifyStopFalse(callback);
    }
}
