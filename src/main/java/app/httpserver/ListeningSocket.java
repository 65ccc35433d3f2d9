/*
 * Server socket abstraction: bind to an address and port, set a timeout, then accept Connections
 * while isAccepting holds.
 */
package app.httpserver;

import java.io.IOException;
import java.net.SocketException;

public interface ListeningSocket
{
    boolean isAccepting();

    Connection accept() throws IOException;

    int getLocalPort2();

    void setSoTimeout2(int timeout) throws SocketException;

    void bind2(String address, int port) throws IOException;

    void close() throws IOException;
}
