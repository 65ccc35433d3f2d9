package com.galmefen.storage_sdk;

/**
 * Asks the media server for its path. A remote failure arrives as null. A minimum version of 0
 * means any service version qualifies.
 */
class GetPathCallback implements ServiceManager.RemoteCall {
    final MediaServerHelper.PathCallback callback;

    GetPathCallback(MediaServerHelper.PathCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getMinVersion() {
        return 0;
    }

    @Override
    public void perform(StorageSdkService sdkService, ServiceManager.CallbackState state) {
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
