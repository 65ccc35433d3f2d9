/*
 * Checked exception that carries only a message for a failed storage call.
 */
package com.galmefen.storage_sdk;

/**
 * A failed storage operation of the documents provider.
 */
class StorageException extends Exception {
    StorageException(String message) {
        super(message);
    }
}
