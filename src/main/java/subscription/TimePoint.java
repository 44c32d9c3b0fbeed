/*
 * Immutable millisecond instant used for subscription windows, supporting half-open range checks
 * and offsets. Its wire form is a version byte of 1 followed by the millis as a long.
 */
package subscription;

import app.codec2.Formats;

import java.nio.ByteBuffer;

/**
 * A single point in time. Immutable.
 */
public class TimePoint {
   private final long epochMillis;

   public TimePoint(long epochMillis) {
      this.epochMillis = epochMillis;
   }

   private TimePoint(ByteBuffer buffer) {
      byte version = buffer.get();
      // The version check runs only when assertions are enabled; otherwise any version byte is
      // accepted.
      assert version == 1;

      epochMillis = buffer.getLong();
   }

   /**
    * Check if this time point is between start (inclusive) and stop (exclusive).
    *
    * @param start Start
    * @param stop Stop
    * @return True if between
    */
   public final boolean isBetween(TimePoint start, TimePoint stop) {
      if (start == null) {
         throw new NullPointerException("Null start TimePoint");
      } else if (stop == null) {
         throw new NullPointerException("Null stop TimePoint");
      } else {
         // The range is half-open: a point equal to stop falls outside, so two back-to-back
         // windows never both contain it.
         return epochMillis >= start.epochMillis && epochMillis < stop.epochMillis;
      }
   }

   public final TimePoint plusMillis(long millis) {
      return new TimePoint(this.epochMillis + millis);
   }

   public final long getMillis() {
      return epochMillis;
   }

   @Override
   public String toString() {
      return Formats.formatDateTimeDefault(epochMillis);
   }

   /**
    * Always builds a plain TimePoint, so a written Forever reads back as an ordinary TimePoint at
    * Long.MAX_VALUE.
    */
   public static TimePoint read(ByteBuffer buf) {
      return new TimePoint(buf);
   }

   public final void write(ByteBuffer buf) {
      buf.put((byte) 1);
      buf.putLong(epochMillis);
   }

   @Override
   public int hashCode() {
      return 31 + (int) (epochMillis ^ epochMillis >>> 32);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj == null) {
         return false;
      } else if (getClass() != obj.getClass()) {
         return false;
      } else {
         TimePoint other = (TimePoint) obj;
         if (epochMillis != other.epochMillis) {
            return false;
         } else {
            return true;
         }
      }
   }
}
