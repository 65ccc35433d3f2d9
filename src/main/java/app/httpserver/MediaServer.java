package app.httpserver;

import java.io.IOException;

public class MediaServer implements Server
{
    private final ThreadPoolServerEnvironment session;
    private final ListeningSocket socket;
    private final int port;
    private final ServerThread thread;

    public MediaServer(
            ListeningSocketFactory socketFactory,
            ServerThreadFactory threadFactory,
            ConnectionTaskFactory taskFactory,
            StorageReader storageConnector,
            Logger2 logger)
    {
        this.session = new ThreadPoolServerEnvironment(logger, storageConnector);

        ListeningSocket socket = this.openSocket(socketFactory, logger);
        int port = 0;
        ServerThread thread = null;

        if (null != socket)
        {
            // start thread

            thread = this.startThread(socket, threadFactory, taskFactory, session);
            // Without a started thread the socket is closed and dropped, so isRunning reports
            // false.
            if (null == thread)
            {
                // stop immediately
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                    logError(logger, "MediaServerWorker: can't close on start thread. ( " + e.getMessage() + " )." );
                }
            }
            else {
                // The port is read only after the thread has started; it stays 0 on any failure.
                port = socket.getLocalPort2();
            }
        }

        this.socket = socket;
        this.port = port;
        this.thread = thread;
    }

    public static void serve(
            ListeningSocket socket,
            ThreadPoolServerEnvironment session,
            ConnectionTaskFactory taskFactory)
    {
        acceptConnections(socket, session, taskFactory);
    }

    private static void acceptConnections(
            ListeningSocket socket,
            ThreadPoolServerEnvironment session,
            ConnectionTaskFactory taskFactory)
    {
        // The loop ends once isAccepting turns false; an IOException from accept is logged and the
        // loop tries again.
        while (socket.isAccepting())
        {
            Connection next = null;
            try { next = socket.accept(); } catch (IOException e) {
                logError(session.getLogger(), "MediaServerWorker: can't accept socket. ( " + e.getMessage() + " ).");
            }

            if (null != next)
            {
                ConnectionTask task = taskFactory.createTask(next, session);
                task.run(); // process on current thread
            }
        }
    }

    private static ListeningSocket openSocket(ListeningSocketFactory factory, Logger2 logger)
    {
        ListeningSocket socket = null;

        try {
            socket = factory.open();
        } catch (IOException e) {
            logError(logger, "MediaServerWorker: can't open socket. ( " + e.getMessage() + " )." );
        }

        if (null != socket)
        {
            try {
                // Port 0 asks for any free port, later read through getLocalPort2; if binding or
                // setup fails, the socket is closed and null is returned.
                socket.bind2("127.0.0.1", 0);
                socket.setSoTimeout2(0);
            } catch (IOException e) {
                // stop server immediately
                try { socket.close(); } catch (IOException e1) {
                    logError(logger, "MediaServerWorker: can't close on start. ( " + e1.getMessage() + " )." );
                }

                socket = null;
                logError(logger, "MediaServerWorker: can't bind and setup socket. ( " + e.getMessage() + " )." );
            }
        }

        return socket;
    }

    private static ServerThread startThread(
            ListeningSocket socket,
            ServerThreadFactory threadFactory,
            ConnectionTaskFactory taskFactory,
            ThreadPoolServerEnvironment session)
    {
        final ServerThread thread = threadFactory.newThread(new ServerWorker(socket, session, taskFactory));

        try {
            // An exception from either setDaemon or start returns null, and the constructor then
            // closes the socket.
            thread.setDaemon();
            thread.start();
        }
        catch (IllegalThreadStateException | SecurityException e)
        {
            logError(session.getLogger(),"MediaServerWorker: can't start socket thread. ( " + e.getMessage() + " )." );
            return null;
        }

        return thread;
    }

    /**
     * A null logger drops the message; every message is tagged "StorageSDK".
     */
    private static void logError(Logger2 logger, final String message)
    {
        if (null != logger)
        {
            logger.log("StorageSDK", message);
        }
    }

    @Override
    public int getPort()
    {
        return port;
    }

    @Override
    public boolean isRunning()
    {
        final ListeningSocket socket = this.socket;
        return null != socket && socket.isAccepting();
    }

    @Override
    public void close() throws InterruptedException
    {
        // The steps run in order: close the socket (its IOException is ignored), shut down the
        // environment, then join the worker thread.
        final ListeningSocket socket = this.socket;
        if (null != socket) {
            try { socket.close(); } catch (IOException e) { /* check is closing */ }
        }

        this.session.shutdown();

        final ServerThread thread = this.thread;
        if (null != thread) {
            thread.join();
        }
    }
}
