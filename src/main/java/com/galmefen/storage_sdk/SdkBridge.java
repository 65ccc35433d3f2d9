/*
 * Runs a lazily created local MediaServer whose file content comes from SDK storage, and exposes
 * its URL, running state and stop to the package. The nested classes adapt platform types to the
 * server's interfaces: ContentSource answers file lookups and ranged reads through StorageBridge,
 * ThreadWrapper wraps a Thread, ServerSocketWrapper wraps a blocking ServerSocketChannel, and
 * SocketConnection wraps each accepted SocketChannel. All server state lives in the single static
 * LazyServer, so every caller shares one server.
 */
package com.galmefen.storage_sdk;

import app.httpserver.Connection;
import app.httpserver.StorageReader;
import app.httpserver.LazyServer;
import app.httpserver.ListeningSocket;
import app.httpserver.MediaServer;
import app.httpserver.Server;
import app.httpserver.ServerThread;
import records.RecordBase;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

final class SdkBridge {

    /**
     * Built once per class load; createServer supplies the MediaServer with its factories, the
     * storage-backed ContentSource and a no-op listener.
     */
    private final static LazyServer bridge = new LazyServer() {

        @Override
        protected Server createServer() {
            return new MediaServer(new StreamFactory(), new RunnableFactory(), new ChannelFactory(), new ContentSource(), new NoOpListener());
        }
    };

    static String getServerUrl() {
        return bridge.getUrl();
    }

    static boolean isStarted() {
        return bridge.isRunning();
    }

    static boolean stopServer() throws InterruptedException {
        return bridge.stop();
    }

    private static class ContentSource implements StorageReader {

        @Override
        public FileInfo openFile(String name) {
            FolderInfo entry = StorageBridge.getEntryInfo(name);
            FileInfo[] files = entry.getInfos();
            // Any lookup error, a null or empty info array, or a null first element maps to null,
            // which callers must treat as missing; the error detail is dropped.
            if (!entry.getError().isOk() || (files == null) || (files.length <= 0) || (files[0] == null)) {
                return null;
            }
            return files[0];
        }

        @Override
        public int readFile(String name, long offset, int limit, ByteBuffer bytes) {
            // Reads up to limit bytes into bytes from index 0, starting at file position offset;
            // any error collapses to -1, otherwise the byte count is returned.
            DataResult result = StorageBridge.readBuffer(name, offset, bytes, 0, limit);
            return result.getError().isOk() ? result.getCount() : -1;
        }
    }

    static class ThreadWrapper implements ServerThread {

        final Thread thread;

        public ThreadWrapper(Runnable runnable) {
            thread = new Thread(runnable);
        }

        @Override
        public void setDaemon() throws IllegalThreadStateException, SecurityException {
            // Thread.setDaemon throws IllegalThreadStateException once the thread is running, so
            // this must be called before start.
            thread.setDaemon(true);
        }

        @Override
        public void join() throws InterruptedException {
            thread.join();
        }

        @Override
        public void start() throws IllegalThreadStateException {
            thread.start();
        }
    }

    static class ServerSocketWrapper implements ListeningSocket {

        private final ServerSocketChannel serverSocket;

        public ServerSocketWrapper() throws IOException {
            // The channel is opened unbound and in blocking mode, so bind2 must run before accept,
            // which then blocks until a client connects.
            serverSocket = ServerSocketChannel.open();
        }

        @Override
        public boolean isAccepting() {
            return !serverSocket.socket().isClosed();
        }

        @Override
        public Connection accept() throws IOException {
            return new SocketConnection(serverSocket.accept());
        }

        @Override
        public int getLocalPort2() {
            return serverSocket.socket().getLocalPort();
        }

        @Override
        public void close() throws IOException {
            serverSocket.socket().close();
        }

        @Override
        public void setSoTimeout2(int timeoutMillis) throws SocketException {
            serverSocket.socket().setSoTimeout(timeoutMillis);
        }

        @Override
        public void bind2(String localHostname, int localPort) throws IOException {
            // The hostname is resolved with InetAddress.getByName, which may do a DNS lookup and
            // throws UnknownHostException if it cannot resolve.
            serverSocket.socket().bind(new InetSocketAddress(InetAddress.getByName(localHostname), localPort));
        }
    }

    private static final class SocketConnection extends RecordBase implements Connection {

        private final SocketChannel channel;

        private SocketConnection(SocketChannel channel) {
            this.channel = channel;
        }

        /**
         * Equal only to another SocketConnection of exactly this class whose wrapped channel is
         * equal by channel.equals, matching the state that hashCode uses.
         */
        private boolean sameChannel(Object other) {
            if (other == null) {
                return false;
            }
            Class<?> klass = other.getClass();
            if (SocketConnection.class != klass) {
                return false;
            }
            return Arrays.equals(state(), ((SocketConnection) other).state());
        }

        private Object[] state() {
            return new Object[]{ channel };
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }

        @Override
        public final boolean equals(Object o) {
            return sameChannel(o);
        }

        @Override
        public final int hashCode() {
            return HashCodeHelper.hash(SocketConnection.class, state());
        }

        @Override
        public boolean isClosed() {
            return channel.socket().isClosed();
        }

        @Override
        public void receive(ByteBuffer buffer) throws IOException, NotYetConnectedException {
            // Performs one read, which may fill only part of the buffer; the byte count is not
            // returned, so progress shows only in the buffer's position.
            channel.read(buffer);
        }

        @Override
        public void send(ByteBuffer buffer) throws IOException, NotYetConnectedException {
            // a single write may not drain the buffer
            do {
                channel.write(buffer);
            } while (buffer.hasRemaining());
        }

        @Override
        public final String toString() {
            return ToStringHelper.format(state(), SocketConnection.class, "a");
        }
    }
}
