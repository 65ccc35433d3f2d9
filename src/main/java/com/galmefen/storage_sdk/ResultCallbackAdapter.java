/*
 * Bridges callback style to AsyncCall: whatever error onResult receives, null included, becomes
 * the call's completed value.
 */
package com.galmefen.storage_sdk;

/**
 * Completes an AsyncCall with the error a ResultCallback receives.
 */
final class ResultCallbackAdapter implements ResultCallback {
    private final AsyncCall<StorageError> call;

    ResultCallbackAdapter(AsyncCall<StorageError> call) {
        this.call = call;
    }

    @Override
    public void onResult(StorageError error) {
        call.complete(error);
    }
}
