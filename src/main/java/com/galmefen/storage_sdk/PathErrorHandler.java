/*
 * Wraps one PathCallback in a Runnable, so the null-path answer from MediaServerHelper can be run
 * later on whatever thread runs it.
 */
package com.galmefen.storage_sdk;

/**
 * Runs on a lost connection: answers the callback through MediaServerHelper.notifyPathNull.
 */
final class PathErrorHandler implements Runnable {
    final MediaServerHelper.PathCallback callback;

    PathErrorHandler(MediaServerHelper.PathCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        MediaServerHelper.notifyPathNull(callback);
    }
}
