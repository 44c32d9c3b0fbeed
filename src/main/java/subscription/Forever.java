/*
 * End-of-time marker at Long.MAX_VALUE millis that prints as FOREVER.
 */
package subscription;

final class Forever extends TimePoint {
   Forever() {
      super(Long.MAX_VALUE);
   }

   @Override
   public final String toString() {
      return "FOREVER";
   }
}
