/*
 * Creates its Server on first use and keeps it until stop, so getUrl and isRunning start a server
 * when none exists. Creation uses double-checked locking on the holder. Both creation and stop
 * lock Server.class, a lock shared by every LazyServer instance.
 */
package app.httpserver;

import java.util.concurrent.atomic.AtomicReference;

public abstract class LazyServer
{
    private final AtomicReference<Server> holder = new AtomicReference<>(null);

    private Server getOrCreate()
    {
        Server server = holder.get();
        if (null == server)
        {
            synchronized (Server.class) {
                server = holder.get();
                if (null == server) {
                    holder.set(server = createServer());
                }
            }
        }

        return server;
    }

    protected abstract Server createServer();

    public String getUrl()
    {
        return "http://127.0.0.1:" + getOrCreate().getPort();
    }

    public boolean isRunning()
    {
        return getOrCreate().isRunning();
    }

    /**
     * Returns true whether or not a server existed.
     */
    public boolean stop() throws InterruptedException
    {
        synchronized (Server.class) {
            Server server = holder.getAndSet(null);
            if (null != server) {
                server.close();
            }
        }

        return true;
    }
}
