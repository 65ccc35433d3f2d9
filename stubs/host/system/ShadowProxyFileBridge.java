// Stand-in for the system's side of StorageManager.openProxyFileDescriptor (the app-fuse bridge): on a device
// the system hands the app a descriptor whose reads and writes are served by the app's
// ProxyFileDescriptorCallback on the app's Handler; Robolectric serves no such call. Here the descriptor is a
// file of this machine: at open the callback's onGetSize is asked (its refusal fails the open, as the system's
// lookup does) and, for a mode that reads, the bytes come from its onRead; when the descriptor is closed, a mode
// that writes hands the bytes to onWrite at their offsets, then onFsync; onRelease ends it. Every callback runs
// on the app's Handler. The rest of Robolectric's storage manager is kept.
package system;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ShadowProxyFileBridge extends ShadowStorageManager {

    private static final int CHUNK = 64 * 1024;

    @Implementation
    protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback callback, Handler handler)
            throws IOException {
        final File file = File.createTempFile("proxy", null);
        try {
            final long size = onHandler(handler, callback::onGetSize);
            if ((mode & ParcelFileDescriptor.MODE_READ_ONLY) != 0) {
                onHandler(handler, () -> {
                    try (RandomAccessFile copy = new RandomAccessFile(file, "rw")) {
                        final byte[] data = new byte[CHUNK];
                        for (long offset = 0, n; offset < size; offset += n) {
                            // All reading happens here, before the descriptor is returned; on a
                            // device onRead runs only when the app reads, and only for the range
                            // it reads.
                            n = callback.onRead(offset, (int) Math.min(CHUNK, size - offset), data);
                            if (n <= 0) {
                                break;
                            }
                            copy.write(data, 0, (int) n);
                        }
                    }
                    return null;
                });
            }
            return ParcelFileDescriptor.open(file, mode, handler, closed -> release(mode, callback, file));
        } catch (IOException e) {
            file.delete();
            throw e;
        }
    }

    /** On the app's Handler, once the descriptor is closed. */
    private static void release(int mode, ProxyFileDescriptorCallback callback, File file) {
        try (RandomAccessFile written = new RandomAccessFile(file, "r")) {
            if ((mode & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0) {
                final byte[] data = new byte[CHUNK];
                // Every byte of the file goes to onWrite, including bytes read in at open and
                // never changed; the system passes only the ranges that were written.
                for (long offset = 0, n; offset < written.length(); offset += n) {
                    written.seek(offset);
                    n = callback.onWrite(offset, written.read(data), data);
                    if (n <= 0) {
                        throw new IOException("onWrite wrote nothing at " + offset);
                    }
                }
                callback.onFsync();
            }
        } catch (IOException | ErrnoException e) {
            // The writer has closed already, so the failure can only be told here.
            System.err.println("proxy file: " + e);
        } finally {
            callback.onRelease();
            file.delete();
        }
    }

    private static <T> T onHandler(Handler handler, Callable<T> call) throws IOException {
        final FutureTask<T> task = new FutureTask<>(call);
        handler.post(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        } catch (ExecutionException e) {
            throw new IOException("proxy file: " + e.getCause(), e.getCause());
        }
    }
}
