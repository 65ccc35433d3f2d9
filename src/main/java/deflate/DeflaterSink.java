/*
 * Compresses one message at a time in place: deflate consumes the caller's buffer, pushes it
 * through a raw deflater into an internal buffer, trims or pads the tail, and writes the
 * compressed bytes back into the same caller buffer. With noContextTakeover the deflater drops
 * earlier history before each message, so each message compresses on its own.
 */
package deflate;

import okio.Buffer;
import okio.ByteString;
import okio.Sink;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.Deflater;

public final class DeflaterSink implements Closeable {
   private final Buffer buffer;
   private final Deflater deflater;
   private final okio.DeflaterSink deflaterSink;
   private final boolean noContextTakeover;

   public DeflaterSink(boolean noContextTakeover) {
      this.noContextTakeover = noContextTakeover;
      this.buffer = new Buffer();
      // The second argument selects raw deflate output, with no zlib header or checksum.
      this.deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
      this.deflaterSink = new okio.DeflaterSink((Sink)this.buffer, this.deflater);
   }

   private final boolean endsWith(Buffer buffer, ByteString suffix) {
      return buffer.rangeEquals(buffer.size() - suffix.size(), suffix);
   }

   public final void deflate(Buffer input) throws IOException {
      // Every call drains the internal buffer at its end, so the buffer is non-empty only if an
      // earlier call threw partway through.
      if (!(this.buffer.size() == 0L)) {
         throw new IllegalArgumentException("Failed requirement.");
      } else {
         if (this.noContextTakeover) {
            this.deflater.reset();
         }

         this.deflaterSink.write(input, input.size());
         this.deflaterSink.flush();
         if (this.endsWith(this.buffer, DeflateConstants.getEmptyBlock())) {
            // cut off the last four bytes of the empty block
            long newSize = this.buffer.size() - 4L;

            // Shrinks the buffer to newSize through the cursor, so one byte of the five-byte
            // suffix stays at the end.
            try (Buffer.UnsafeCursor cursor = this.buffer.readAndWriteUnsafe()) {
               cursor.resizeBuffer(newSize);
            }
         } else {
            // Output that does not end in the suffix gets a single zero byte appended instead.
            this.buffer.writeByte(0);
         }

         // The write above consumed all of input, so after this line input holds only the
         // compressed message.
         input.write(this.buffer, this.buffer.size());
      }
   }

   @Override
   public void close() throws IOException {
      this.deflaterSink.close();
   }
}
