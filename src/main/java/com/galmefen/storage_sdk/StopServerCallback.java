package com.galmefen.storage_sdk;

/**
 * Stops the media server in the service and passes the result back through the call state. Queue
 * type 0 is the queue of the single quick calls.
 */
class StopServerCallback implements ServiceManager.RemoteCall {
    final MediaServerHelper.StopCallback callback;

    StopServerCallback(MediaServerHelper.StopCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getQueueType() {
        return 0;
    }

    @Override
    public void onConnected(IStorageSdkService sdkService, ServiceManager.CallbackState state) {
        boolean result = MediaServerHelper.stopServer(sdkService);
        // Delivery goes through the call state rather than calling back directly.
        state.execute(new ActionRunnable(this.callback, result));
    }

    public static void invokeCallback(MediaServerHelper.StopCallback callback, boolean stopped) {
        deliverResult(callback, stopped);
    }

    private static void deliverResult(MediaServerHelper.StopCallback callback, boolean stopped) {
        callback.onResult(stopped);
    }
}
