/*
 * Supplies the HTTP server with a new ConnectionHandler for every accepted Connection, passing the
 * connection and shared ServerContext straight through.
 */
package com.galmefen.storage_sdk;

import app.httpserver.Connection;
import app.httpserver.ConnectionHandler;
import app.httpserver.ConnectionTask;
import app.httpserver.ConnectionTaskFactory;
import app.httpserver.ServerContext;

public final class ChannelFactory implements ConnectionTaskFactory {
    @Override
    public ConnectionTask createTask(Connection channel, ServerContext context) {
        return new ConnectionHandler(channel, context);
    }
}
