/*
 * A running server exposing its port, its state and close.
 */
package app.httpserver;

public interface Server
{
    int getPort();

    boolean isRunning();

    void close() throws InterruptedException;
}
