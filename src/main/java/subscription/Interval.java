/*
 * Billing period enum with fixed one-byte wire codes 0 to 3. write emits the code, and read scans
 * the values for a matching code.
 */
package subscription;

import java.nio.ByteBuffer;

/**
 * Payment interval.
 */
public enum Interval {

   DAY(0, 5, 24L * 3600 * 1000),
   WEEK(1, 4, 7L * 24 * 3600 * 1000),
   MONTH(2, 2, 30L * 24 * 3600 * 1000),
   YEAR(3, 1, 365L * 24 * 3600 * 1000);
   private final byte code;
   private final int weight;
   private final long millis;

   Interval(int code, int weight, long millis) {
      this.code = (byte)code;
      this.weight = weight;
      this.millis = millis;
   }

   public static Interval read(ByteBuffer buf) {
      byte val = buf.get();
      for (Interval i : values()) {
         if (val == i.code) {
            return i;
         }
      }
      // Any other byte fails the read instead of falling back to a default value.
      throw new RuntimeException("Unknown EInterval serialization byte: " + val);
   }

   public final void write(ByteBuffer buf) {
      buf.put(code);
   }
}
