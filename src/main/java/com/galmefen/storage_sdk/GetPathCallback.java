package com.galmefen.storage_sdk;

/**
 * Asks the media server for its path. A remote failure arrives as null. Queue type 0 is the
 * queue of the single quick calls.
 */
class GetPathCallback implements ServiceManager.RemoteCall {
    final MediaServerHelper.PathCallback callback;

    GetPathCallback(MediaServerHelper.PathCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getQueueType() {
        return 0;
    }

    @Override
    public void onConnected(IStorageSdkService sdkService, ServiceManager.CallbackState state) {
        String result = MediaServerHelper.getPathFromServer(sdkService);
        // Delivery goes through the call state rather than calling back directly.
        state.execute(new PathRunnable(this.callback, result));
    }

    public static void invokeCallback(MediaServerHelper.PathCallback callback, String path) {
        deliverResult(callback, path);
    }

    private static void deliverResult(MediaServerHelper.PathCallback callback, String path) {
        callback.onResult(path);
    }
}
