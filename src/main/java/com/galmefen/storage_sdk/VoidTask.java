/*
 * Minimal synchronous template: subclasses implement onExecute, and execute always passes null.
 */
package com.galmefen.storage_sdk;

/**
 * A task without argument or result; execute runs onExecute on the calling thread.
 */
abstract class VoidTask {
    protected abstract void onExecute(Void nothing);

    void execute() {
        onExecute(null);
    }
}
