/*
 * Single-method callback that receives the StorageError an operation finished with.
 */
package com.galmefen.storage_sdk;

public interface ResultCallback {
    void onResult(StorageError error);
}
