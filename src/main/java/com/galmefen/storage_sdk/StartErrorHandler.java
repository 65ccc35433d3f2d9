/*
 * Wraps one StartCallback in a Runnable, so the false start answer from MediaServerHelper can be
 * run later on whatever thread runs it.
 */
package com.galmefen.storage_sdk;

/**
 * Runs on a lost connection: answers the callback through MediaServerHelper.notifyStartFalse.
 */
final class StartErrorHandler implements Runnable {
    final MediaServerHelper.StartCallback callback;

    StartErrorHandler(MediaServerHelper.StartCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        MediaServerHelper.notifyStartFalse(callback);
    }
}
