/*
 * One-method sink, so a lambda can serve as the media server's logger.
 */
package app.httpserver;

/**
 * Receives the media server's error messages, each with a tag ("StorageSDK").
 */
public interface Logger2
{
    void log(String tag, String message);
}
