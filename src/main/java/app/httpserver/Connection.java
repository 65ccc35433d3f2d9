/*
 * Abstracts one client connection: bytes are received into and sent from caller-supplied
 * ByteBuffers until close.
 */
package app.httpserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;

public interface Connection
{
    void close() throws IOException;

    boolean isClosed();

    void receive(ByteBuffer host) throws IOException, NotYetConnectedException;

    void send(ByteBuffer host) throws IOException, NotYetConnectedException;
}
