/*
 * Gives the HTTP server its threads by wrapping each Runnable in a new SdkBridge.ThreadWrapper.
 */
package com.galmefen.storage_sdk;

import app.httpserver.ServerThread;
import app.httpserver.ServerThreadFactory;

public final class RunnableFactory implements ServerThreadFactory {
    @Override
    public ServerThread newThread(Runnable r) {
        return new SdkBridge.ThreadWrapper(r);
    }
}
