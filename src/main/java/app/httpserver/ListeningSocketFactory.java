/*
 * Opens a new, unbound ListeningSocket.
 */
package app.httpserver;

import java.io.IOException;

public interface ListeningSocketFactory
{
    ListeningSocket open() throws IOException;
}
