/*
 * Opens the HTTP server's listening socket by creating a fresh SdkBridge.ServerSocketWrapper on
 * each call; any IOException from it reaches the server.
 */
package com.galmefen.storage_sdk;

import app.httpserver.ListeningSocket;
import app.httpserver.ListeningSocketFactory;
import java.io.IOException;

public final class StreamFactory implements ListeningSocketFactory {
    @Override
    public ListeningSocket open() throws IOException {
        return new SdkBridge.ServerSocketWrapper();
    }
}
