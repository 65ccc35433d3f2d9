/*
 * Holds the fixed byte suffix that DeflaterSink looks for at the end of each compressed message;
 * it is decoded once from hex when the class loads.
 */
package deflate;

import okio.ByteString;

public final class DeflateConstants {
   private static final ByteString emptyBlock;

   static {
      emptyBlock = ByteString.Companion.decodeHex("000000ffff");
   }

   public static final ByteString getEmptyBlock() {
      return emptyBlock;
   }
}
