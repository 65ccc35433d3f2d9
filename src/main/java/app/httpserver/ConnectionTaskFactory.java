/*
 * Builds the task that will serve one accepted connection with the server context.
 */
package app.httpserver;

public interface ConnectionTaskFactory
{
    ConnectionTask createTask(Connection connection, ServerContext session);
}
