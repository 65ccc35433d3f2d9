/*
 * A thread abstraction that the server marks as daemon, starts and later joins on close.
 */
package app.httpserver;

public interface ServerThread
{
    void setDaemon() throws IllegalThreadStateException, SecurityException;

    void join() throws InterruptedException;

    void start() throws IllegalThreadStateException;
}
