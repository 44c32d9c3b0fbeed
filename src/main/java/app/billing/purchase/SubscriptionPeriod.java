/*
 * Two subscription lengths, each with a fixed millisecond value, are stored as the constant's
 * ordinal int, so reordering the constants changes stored data; TWOYEAR is exactly twice YEAR.
 */
package app.billing.purchase;

import java.nio.ByteBuffer;

public enum SubscriptionPeriod
{
  YEAR,
  TWOYEAR;


  public final long getMillis()
  {
    long millis = 0L;
    switch(this)
    {
      default:
      case  YEAR:
        millis = 31557600000L;
        break;

      case TWOYEAR:
        millis = 63115200000L;
    }
    return millis;
  }

  public final static SubscriptionPeriod fromBuffer(ByteBuffer byteBuffer)
  {
    // An int outside 0 to 1 throws ArrayIndexOutOfBoundsException.
    return SubscriptionPeriod.values()[byteBuffer.getInt()];
  }

  public final void writeTo(ByteBuffer byteBuffer)
  {
    byteBuffer.putInt(ordinal());
  }

}
