/*
 * A Runnable that serves one connection and can be told to stop.
 */
package app.httpserver;

public interface ConnectionTask extends Runnable
{
    void stop();
}
