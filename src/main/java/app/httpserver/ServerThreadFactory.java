/*
 * Wraps a Runnable in a ServerThread that has not been started yet.
 */
package app.httpserver;

public interface ServerThreadFactory
{
    ServerThread newThread(Runnable run);
}
