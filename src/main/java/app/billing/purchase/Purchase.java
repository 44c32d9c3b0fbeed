/*
 * Models a purchased entitlement that can be copied, tested for being active at the current server
 * time, compared, printed and encoded as a tagged field group after its BaseMessage fields. The
 * end time from getEndTime drives isActive, hashCode, equals and toString, so changing how it is
 * computed changes all four. readFields dispatches on each field's int tag rather than its
 * position, so the writer may emit fields in any order, but each tag must be identical on both
 * sides. ReferralPurchase appends its own group after this one.
 */
package app.billing.purchase;

import app.access.CodeFamily;
import app.access.Currency;
import app.access.Period;
import app.access.StorageQuota;
import app.access.TimedValue;
import app.codec2.Formats;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import codec.ServerClock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import payment.PaypalTransactionId;
import promotion.Promotion;
import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;

public class Purchase extends BaseMessage implements Cloneable
{
  private final static Logger LOG = LoggerFactory.getLogger(Purchase.class);
  @Deprecated
  protected SubscriptionPeriod period;
  /**
   * Package-visible so ReferralPurchase can print it; it is the inclusive lower bound of the
   * window in isActive.
   */
  long startDate;
  /**
   * Zero means not set; any other value replaces the computed end time outright.
   */
  private long expiration;
  private String code;
  private boolean starter;
  private String sku;
  private Promotion promo;
  private boolean trial;
  private long lastUpdate;
  private int members;
  /**
   * Zero or negative makes getType return 1; toString also passes it to the price formatter.
   */
  private int seats;
  private String note;
  private Currency price;
  @Deprecated
  private boolean cancelled;
  /**
   * When present, getDuration uses it instead of legacyDuration.
   */
  private TimedValue term;
  @Deprecated
  private StorageQuota legacyDuration;
  @Deprecated
  private long graceMillis = 0L;
  private String tag;
  private CodeFamily holder;
  private PaypalTransactionId paypalTransactionId;
  /**
   * Overrides the date window: a revoked purchase is never active.
   */
  private boolean revoked;

  @Override
  public Object clone()
  {
    // Delegates to copy so both cloning paths share the same exception handling.
    return copy();
  }

  public final Purchase copy()
  {
    Purchase purchase = null;
    try
    {
      purchase = (Purchase) super.clone();
    }
    catch(CloneNotSupportedException e1)
    {
      // The checked exception is rethrown unchecked, so callers of copy need no try block.
      throw new BaseRuntimeException(e1);
    }
    return purchase;
  }

  public byte getType()
  {
    byte byte0 = 0;
    // Zero or negative seats give 1, any positive count gives 2; ReferralPurchase always returns 3
    // instead.
    if(seats <= 0)
    {
      byte0 = 1;
    }
    else
    {
      byte0 = 2;
    }
    return byte0;
  }

  public final boolean isActive()
  {
      boolean active = false;
      // Revocation is checked first, and the clock is not read at all for a revoked purchase.
      if (!revoked)
      {
          long now = ServerClock.currentTime();
          // The window is half open: with startDate 1000 and end time 2000, now = 1000 is active
          // but now = 2000 is not.
          if (startDate <= now && now < getEndTime())
          {
              active = true;
          }
      }
    return active;
  }

  // an explicit expiration wins over start date plus period and grace time
  private long getEndTime()
  {
    long expir = expiration;
    if(expir == 0L)
    {
      // Example: with expiration 0, startDate 1000, a YEAR period and graceMillis 500, the end is
      // 1000 + 31557600000 + 500 = 31557601500.
      return startDate + period.getMillis() + graceMillis;
    }
    return expir;
  }

  public final String getCode()
  {
    return code;
  }

  public long getDuration()
  {
    long duration;
    // The term's timestamp is multiplied by its payload unit size, for example 3 × 10 = 30;
    // without a term the legacy quota's byte size is used. toString prints the result as a byte
    // amount.
    if(term != null)
    {
      TimedValue t = term;
       duration = t.timestamp * t.payload.unitSize();
    }
    else
    {
      duration = legacyDuration.sizeInBytes();
    }

    return duration;
  }


  @Override
  public short getTypeId()
  {
    return 0x139;
  }



  @Override
  public int hashCode()
  {
    // Mixes the same three values that equals compares, so equal purchases hash alike. Example:
    // startDate 1 and end time 2 give 3 ^ 14 = 13; a null or empty code leaves it at 13, otherwise
    // the code's hash is XORed in.
    long start = startDate;
    long l = start * 3L;
    long endTime = getEndTime();
    long r = endTime * 7L;
    long xor = l ^ r;
    int hashCode = (int)(xor);
    if(code != null && !"".equals(code))
    {
      return hashCode = (int)(xor ^ (long)code.hashCode());
    }
    else
    {
      return hashCode;
    }

  }

  @Override
  public boolean equals(Object obj)
  {
      boolean eq = false;
      // Exact class match, so a Purchase never equals a ReferralPurchase; null or any other type
      // also logs a warning.
      if(obj == null || getClass() != obj.getClass())
      {
          eq = false;
          LOG.warn((new StringBuilder()).append("This is most likely a bug. Comparing purchase to ").append(obj).toString());
      } else
      {
          Purchase purchase = (Purchase)obj;
          // Only start, end time and code take part; seats, price, flags and all other fields are
          // ignored.
          if(startDate == purchase.startDate && getEndTime() == purchase.getEndTime())
          {
            if(code == null)
            {
              eq = purchase.code == null;
            } else
            {
                eq = code.equals(purchase.code);
            }
          }
      }
    return eq;
  }

  @Override
  public String toString()
  {
      StringBuilder builder = new StringBuilder("Purchase (");
      // isActive reads the server clock, so the same object prints differently as time passes.
      builder.append(Formats.formatBytes((double) getDuration())).append(", ").append(String.valueOf(members))
              .append(" members, code=").append(code).append(", valid=").append(isActive())
              .append(", starter=").append(starter).append(", trial=").append(trial).append(", ")
              .append(Formats.formatRelativeDate(startDate)).append(" - ").append(Formats.formatRelativeDate(getEndTime()))
              .append(", price=").append(Formats.formatHundredths(seats, price));
    if(promo != null)
    {
      builder.append(", promo=").append(promo);
    }
    return builder.toString();
  }

  @Override
  public int readFields(ByteBuffer bytebuffer)
  {
    // The superclass fields come first; the next byte is the number of tagged fields in this
    // class's group.
    int i = super.readFields(bytebuffer);
    byte byte0 = bytebuffer.get();
    for(int j = 0; j < byte0; j++)
    {
      // Each field is a length, an int tag and then the value; i1 records where the value starts.
      int k = Serializer.readLength(bytebuffer);
      int l = bytebuffer.getInt();
      int i1 = bytebuffer.position();
      // Each case must use the same tag as the matching write in writeFields; unknown tags go to
      // addExtraField with the length, tag and superclass result.
      switch(l)
      {
      case 575402001: 
        price = Currency.read(bytebuffer);
        break;
      case -1607727319:
        expiration = Serializer.readLong(bytebuffer);
        break;
      case 1780069332:
        starter = Serializer.readBoolean(bytebuffer);
        break;
      case 1385330542:
        paypalTransactionId = (PaypalTransactionId)BaseMessage.deserialize(bytebuffer);
        break;
      case 106940687:
        promo = (Promotion)BaseMessage.deserialize(bytebuffer);
        break;
      case -800666724:
        code = Serializer.readString(bytebuffer);
        break;
      case 2072034316:
        trial = Serializer.readBoolean(bytebuffer);
        break;
      case 882901542:
        lastUpdate = Serializer.readLong(bytebuffer);
        break;
      case 1387615925:
        members = Serializer.readInt(bytebuffer);
        break;
      case -1884274053:
        legacyDuration = StorageQuota.read(bytebuffer);
        break;
      case 1186231987:
        // Reads a long and then an int. The int is a Period ordinal, so reordering that enum
        // changes the meaning of stored terms.
        TimedValue timedvalue1 = new TimedValue(bytebuffer.getLong(), Period.values()[bytebuffer.getInt()]);
        term = timedvalue1;
        break;
      case -2129778896:
        startDate = Serializer.readLong(bytebuffer);
        break;
      case 950398559:
        note = Serializer.readString(bytebuffer);
        break;
      case -394910831:
        holder = CodeFamily.read(bytebuffer);
        break;
      case -991726143:
        period = SubscriptionPeriod.fromBuffer(bytebuffer);
        break;
      case -1691010977:
        seats = Serializer.readInt(bytebuffer);
        break;
      case -938661759:
        cancelled = Serializer.readBoolean(bytebuffer);
        break;
      case -401400076:
        graceMillis = Serializer.readLong(bytebuffer);
        break;
      case 111979213:
        tag = Serializer.readString(bytebuffer);
        break;
      case -952764791:
        revoked = Serializer.readBoolean(bytebuffer);
        break;
      case 1721967464:
        sku = Serializer.readString(bytebuffer);
        break;
      default:
          addExtraField(bytebuffer, k, l, i);
          break;
      }
      // Called after every field, known or not, with the value's start position, declared length
      // and tag.
      readExtraField(bytebuffer, i1, k, l);
    }

    // Returns one more than the superclass result, the same value writeFields returns.
    return 1 + i;
  }

  @Override
  public int writeFields(ByteBuffer bytebuffer)
  {
    int i = super.writeFields(bytebuffer);
    byte byte0 = 0;
    // j is handed to writeFieldGroup at the end together with the final field count.
    int j = writeLengthPlaceholder(bytebuffer);
    // Reference fields are written only when non-null, primitives always; byte0 must be raised
    // once per written field so the reader's loop count matches.
    if(holder != null)
    {
      byte0++;
      // Each field reserves a header holding its tag, writes the value, and then patchLength fills
      // in the length from the saved position.
      int k = writeHeaderPlaceholder(bytebuffer, -394910831);
      holder.write(bytebuffer);
      patchLength(bytebuffer, k);
    }
    if(note != null)
    {
      byte0++;
      int l = writeHeaderPlaceholder(bytebuffer, 950398559);
      Serializer.writeString(note, bytebuffer);
      patchLength(bytebuffer, l);
    }
    if(price != null)
    {
      byte0++;
      int i1 = writeHeaderPlaceholder(bytebuffer, 575402001);
      price.write(bytebuffer);
      patchLength(bytebuffer, i1);
    }
    byte0++;
    int j1 = writeHeaderPlaceholder(bytebuffer, -1607727319);
    Serializer.writeLong(expiration, bytebuffer);
    patchLength(bytebuffer, j1);
    byte0++;
    int k1 = writeHeaderPlaceholder(bytebuffer, -952764791);
    Serializer.writeBoolean(revoked, bytebuffer);
    patchLength(bytebuffer, k1);
    byte0++;
    int l1 = writeHeaderPlaceholder(bytebuffer, 1780069332);
    Serializer.writeBoolean(starter, bytebuffer);
    patchLength(bytebuffer, l1);
    if(sku != null)
    {
      byte0++;
      int i2 = writeHeaderPlaceholder(bytebuffer, 1721967464);
      Serializer.writeString(sku, bytebuffer);
      patchLength(bytebuffer, i2);
    }
    byte0++;
    int j2 = writeHeaderPlaceholder(bytebuffer, 2072034316);
    Serializer.writeBoolean(trial, bytebuffer);
    patchLength(bytebuffer, j2);
    byte0++;
    int k2 = writeHeaderPlaceholder(bytebuffer, 882901542);
    Serializer.writeLong(lastUpdate, bytebuffer);
    patchLength(bytebuffer, k2);
    byte0++;
    int l2 = writeHeaderPlaceholder(bytebuffer, 1387615925);
    Serializer.writeInt(members, bytebuffer);
    patchLength(bytebuffer, l2);
    byte0++;
    int i3 = writeHeaderPlaceholder(bytebuffer, -1691010977);
    Serializer.writeInt(seats, bytebuffer);
    patchLength(bytebuffer, i3);
    if(paypalTransactionId != null)
    {
      byte0++;
      int j3 = writeHeaderPlaceholder(bytebuffer, 1385330542);
      paypalTransactionId.toBytes(bytebuffer);
      patchLength(bytebuffer, j3);
    }
    // The deprecated period is still written whenever set, so getEndTime can use it again after a
    // round trip.
    if(period != null)
    {
      byte0++;
      int k3 = writeHeaderPlaceholder(bytebuffer, -991726143);
      period.writeTo(bytebuffer);
      patchLength(bytebuffer, k3);
    }
    if(promo != null)
    {
      byte0++;
      int l3 = writeHeaderPlaceholder(bytebuffer, 106940687);
      promo.toBytes(bytebuffer);
      patchLength(bytebuffer, l3);
    }
    if(code != null)
    {
      byte0++;
      int i4 = writeHeaderPlaceholder(bytebuffer, -800666724);
      Serializer.writeString(code, bytebuffer);
      patchLength(bytebuffer, i4);
    }
    byte0++;
    int j4 = writeHeaderPlaceholder(bytebuffer, -938661759);
    Serializer.writeBoolean(cancelled, bytebuffer);
    patchLength(bytebuffer, j4);
    byte0++;
    int k4 = writeHeaderPlaceholder(bytebuffer, -401400076);
    Serializer.writeLong(graceMillis, bytebuffer);
    patchLength(bytebuffer, k4);
    byte0++;
    int l4 = writeHeaderPlaceholder(bytebuffer, -2129778896);
    Serializer.writeLong(startDate, bytebuffer);
    patchLength(bytebuffer, l4);
    if(legacyDuration != null)
    {
      byte0++;
      int i5 = writeHeaderPlaceholder(bytebuffer, -1884274053);
      legacyDuration.write(bytebuffer);
      patchLength(bytebuffer, i5);
    }
    if(term != null)
    {
      byte0++;
      int j5 = writeHeaderPlaceholder(bytebuffer, 1186231987);
      // Must mirror the read in readFields: timestamp first, then the ordinal.
      bytebuffer.putLong(term.timestamp);
      bytebuffer.putInt(term.payload.ordinal());
      patchLength(bytebuffer, j5);
    }
    if(tag != null)
    {
      byte0++;
      int k5 = writeHeaderPlaceholder(bytebuffer, 111979213);
      Serializer.writeString(tag, bytebuffer);
      patchLength(bytebuffer, k5);
    }
    // At most 21 fields are written here, well within the byte count.
    writeFieldGroup(bytebuffer, byte0, j, i);
    return 1 + i;
  }
}
