/*
 * Incremental parser: feed chunks to parse until true, then get the request, then reset.
 */
package app.httpserver;

import java.nio.CharBuffer;

public interface RequestParser
{
    boolean parse(CharBuffer requestBuffer);

    void reset();

    HttpRequest get();
}
