/*
 * Decompresses one message in place: inflate moves the caller's compressed bytes into an internal
 * buffer and appends four fixed bytes. It then inflates until the inflater has consumed
 * everything, writing the output back into the caller's buffer. With noContextTakeover the
 * inflater is reset before each message.
 */
package deflate;

import okio.Buffer;
import okio.InflaterSource;
import okio.Source;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.Inflater;

public final class InflaterSink implements Closeable {
   private final Buffer buffer;
   private final boolean noContextTakeover;
   private final Inflater inflater;
   private final InflaterSource inflaterSource;

   public InflaterSink(boolean noContextTakeover) {
      this.noContextTakeover = noContextTakeover;
      this.buffer = new Buffer();
      // true makes the inflater expect raw deflate data, with no zlib header or checksum.
      this.inflater = new Inflater(true);
      this.inflaterSource = new InflaterSource((Source)this.buffer, this.inflater);
   }

   public final void inflate(Buffer input) throws IOException {
      if (!(this.buffer.size() == 0L)) {
         throw new IllegalArgumentException("Failed requirement.");
      } else {
         if (this.noContextTakeover) {
            this.inflater.reset();
         }

         this.buffer.writeAll(input);
         // append the bytes 00 00 ff ff
         this.buffer.writeInt(65535);
         // Target for the inflater's running byte count: what it had read before plus everything
         // now buffered, for example 100 earlier plus 20 buffered gives 120.
         long totalBytesToRead = this.inflater.getBytesRead() + this.buffer.size();

         // Loops because a single readOrInflate may return before the inflater has taken in every
         // buffered byte.
         do {
            this.inflaterSource.readOrInflate(input, Long.MAX_VALUE);
         } while(this.inflater.getBytesRead() < totalBytesToRead);

      }
   }

   @Override
   public void close() throws IOException {
      this.inflaterSource.close();
   }
}
