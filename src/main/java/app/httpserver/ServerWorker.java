/*
 * Runnable handed to the server thread: it carries the socket, environment and task factory, and
 * runs MediaServer.serve with them, so the accept loop runs on that thread.
 */
package app.httpserver;

public final class ServerWorker implements Runnable
{
    public final ListeningSocket socket;
    public final ThreadPoolServerEnvironment session;
    public final ConnectionTaskFactory taskFactory;

    public ServerWorker(
            ListeningSocket socket,
            ThreadPoolServerEnvironment session,
            ConnectionTaskFactory taskFactory)
    {
        this.socket = socket;
        this.session = session;
        this.taskFactory = taskFactory;
    }

    @Override
    public final void run()
    {
        MediaServer.serve(this.socket, this.session, this.taskFactory);
    }
}
