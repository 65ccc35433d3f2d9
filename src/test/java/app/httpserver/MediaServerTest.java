/*
 * Starts a MediaServer on a loopback port over a temporary folder, then sends plain
 * HttpURLConnection requests to check whole files, byte ranges, a missing file, a range past the
 * end and an empty file. FolderReader is the storage the server reads: openFile gives a file's
 * metadata or null, and readFile copies bytes from an offset. startServer writes a 3000-byte file
 * before each test and stopServer closes the server after it, so every test gets a fresh folder
 * and server.
 */
package app.httpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galmefen.storage_sdk.ChannelFactory;
import com.galmefen.storage_sdk.FileInfo;
import com.galmefen.storage_sdk.RunnableFactory;
import com.galmefen.storage_sdk.StreamFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;

/** The media server serving a file of a folder over HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled with (byte) (i * 7), so neighbouring bytes differ and a body read from a shifted
     * offset fails the array comparison; for example, index 1000 holds (byte) 7000, which is 88.
     */
    private final byte[] content = new byte[3000];
    private MediaServer server;

    /** The storage behind the server: files of a folder, looked up by their path under it. */
    private static final class FolderReader implements StorageReader {
        private final File root;

        FolderReader(File root) {
            this.root = root;
        }

        @Override
        public FileInfo openFile(String path) {
            // Paths resolve under root; an absent path or a directory gives null, which the
            // missing-file test expects to end in 404.
            File file = new File(root, path);
            if (!file.isFile()) {
                return null;
            }
            // Only the name, size and modification time are set; the size is what the
            // Content-Length check compares against.
            return FileInfo.Builder.forType(FileInfo.FileType.FT_REGULAR_FILE)
                    .setString(FileInfo.StringField.FILE_NAME, file.getName())
                    .setLong(FileInfo.LongField.SIZE_FILE, file.length())
                    .setLong(FileInfo.LongField.TIME_MODIFICATION, file.lastModified())
                    .build();
        }

        @Override
        public int readFile(String path, long offset, int size, ByteBuffer dst) {
            try (FileChannel channel = FileChannel.open(new File(root, path).toPath())) {
                // The limit caps the read at size bytes past the buffer's position; read with an
                // offset leaves the channel's position alone and returns -1 when the offset is at
                // or past the end.
                dst.limit(dst.position() + size);
                return channel.read(dst, offset);
            } catch (IOException e) {
                // Any I/O failure is reported the same way as end of file, with -1.
                return -1;
            }
        }
    }

    @Before
    public void startServer() throws IOException {
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        // newFolder creates both levels, so the file lies at usb1/Movies/clip one.mkv, which the
        // tests request with the space escaped as %20.
        File movies = folder.newFolder("usb1", "Movies");
        Files.write(new File(movies, "clip one.mkv").toPath(), content);
        server = new MediaServer(new StreamFactory(), new RunnableFactory(), new ChannelFactory(),
                new FolderReader(folder.getRoot()), null);
    }

    @After
    public void stopServer() throws InterruptedException {
        server.close();
    }

    /**
     * Only prepares the request; it is sent on the first getResponseCode or getInputStream call.
     * The timeouts make a hung server fail the test instead of blocking it.
     */
    private HttpURLConnection get(String path, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void servesWholeFileAndRange() throws IOException {
        assertEquals(true, server.isRunning());

        HttpURLConnection whole = get("/usb1/Movies/clip%20one.mkv", null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("3000", whole.getHeaderField("Content-Length"));
        assertArrayEquals(content, body(whole));

        // Both ends of bytes=1000-1099 are inclusive, which gives 100 bytes; copyOfRange(1000,
        // 1100) matches them because its upper bound is exclusive.
        HttpURLConnection part = get("/usb1/Movies/clip%20one.mkv", "bytes=1000-1099");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 1000-1099/3000", part.getHeaderField("Content-Range"));
        assertEquals("bytes", part.getHeaderField("Accept-Ranges"));
        assertArrayEquals(Arrays.copyOfRange(content, 1000, 1100), body(part));
    }

    @Test
    public void missingFileIs404AndRangePastEndIs416() throws IOException {
        HttpURLConnection missing = get("/usb1/Movies/other.mkv", null);
        assertEquals(404, missing.getResponseCode());
        // An error status carries its body on getErrorStream, not on getInputStream.
        try (InputStream in = missing.getErrorStream()) {
            assertEquals("404 Not Found\r\n", new String(in.readAllBytes(), "UTF-8"));
        }
        // The bytes of a 3000-byte file run from 0 to 2999, so a range that starts at 3000 cannot
        // be met.
        assertEquals(416, get("/usb1/Movies/clip%20one.mkv", "bytes=3000-").getResponseCode());
    }

    @Test
    public void emptyFileIsServedWithoutData() throws IOException {
        // usb1 already exists from startServer, so no folder has to be created for this file.
        Files.write(new File(folder.getRoot(), "usb1/empty.txt").toPath(), new byte[0]);

        HttpURLConnection empty = get("/usb1/empty.txt", null);
        assertEquals(200, empty.getResponseCode());
        assertEquals("0", empty.getHeaderField("Content-Length"));
        assertEquals(0, body(empty).length);
    }
}
