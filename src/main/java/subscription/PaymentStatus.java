/*
 * Payment state enum with one-byte wire codes 0 to 4. Unlike Interval, read maps any unknown byte
 * to UNDEFINED instead of failing.
 */
package subscription;

import java.nio.ByteBuffer;

public enum PaymentStatus {
   UNDEFINED(0),
   INITIALIZED(1),
   PAID_LAST_CHARGE(2),
   PENDING_LAST_CHARGE(3),
   CANCELED(4);

   private final byte code;

   PaymentStatus(int value) {
      this.code = (byte) value;
   }

   public static PaymentStatus read(ByteBuffer buf) {
      byte val = buf.get();
      PaymentStatus[] result = values();

      for (PaymentStatus i : result) {
         if (i.code == val) {
            return i;
         }
      }

      return UNDEFINED;
   }

   public final void write(ByteBuffer buf) {
      buf.put(code);
   }
}
