package com.galmefen.storage_sdk;

/**
 * Starts the media server in the service and passes the result back through the call state. Queue
 * type 0 is the queue of the single quick calls.
 */
class StartServerCallback implements ServiceManager.RemoteCall {
    final MediaServerHelper.StartCallback callback;

    StartServerCallback(MediaServerHelper.StartCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getQueueType() {
        return 0;
    }

    @Override
    public void onConnected(IStorageSdkService sdkService, ServiceManager.CallbackState state) {
        boolean result = MediaServerHelper.startServer(sdkService);
        // Delivery goes through the call state rather than calling back directly.
        state.execute(new BooleanDeliveryTask(this.callback, result));
    }

    public static void invokeCallback(MediaServerHelper.StartCallback callback, boolean activated) {
        deliverResult(callback, activated);
    }

    private static void deliverResult(MediaServerHelper.StartCallback callback, boolean activated) {
        callback.onResult(activated);
    }
}
