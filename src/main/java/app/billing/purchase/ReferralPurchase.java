/*
 * Specializes Purchase for referral grants between an owner and a receiver key, with a flag saying
 * whether this side is the inviter. It reports type 3, supplies a default size when the inherited
 * duration is zero, and replaces equality with one based on the keys. Its own group of up to three
 * tagged fields follows the complete Purchase group.
 */
package app.billing.purchase;

import app.access.ElementKey;
import app.codec2.Formats;
import app.codec2.Serializer;

import java.nio.ByteBuffer;

public final class ReferralPurchase extends Purchase
{
  private ElementKey ownerKey;
  private ElementKey receiverKey;
  private boolean iAmInviter;

  @Override
  public final byte getType()
  {
    return 3;
  }

  @Override
  public final short getTypeId()
  {
    return 0x13d;
  }

  // without an explicit amount, the inviter gets 256 MiB and the invitee 1 GiB
  @Override
  public final long getDuration()
  {
    long duration;
    // Only an inherited duration of exactly zero triggers the default; any nonzero term or legacy
    // size is kept.
    duration = super.getDuration();
    if(duration == 0L)
    {
      if(iAmInviter)
      {
        duration = 0x10000000L;
      } else
      {
        duration = 0x40000000L;
      }
    }
    return duration;
  }

  @Override
  public final int hashCode()
  {
    // XOR is symmetric, so swapping owner and receiver gives the same hash; iAmInviter is left
    // out, which still agrees with equals.
    return ownerKey.hashCode() ^ receiverKey.hashCode();
  }

  @Override
  public final boolean equals(Object obj)
  {
    boolean b = false;
    // Inherited Purchase fields such as dates and code play no part in equality here.
    if(obj != null && getClass() == obj.getClass())
    {
      ReferralPurchase referralpurchase = (ReferralPurchase)obj;
      if(ownerKey.equals(referralpurchase.ownerKey) && 
          receiverKey.equals(referralpurchase.receiverKey)
       && iAmInviter == referralpurchase.iAmInviter)
      {
        b = true;
      }
    }

    return b;
  }

  @Override
  public final String toString()
  {
    return (new StringBuilder()).append("ReferralPurchase [iAmInviter=").append(iAmInviter).append(", ownerKey=").append(ownerKey)
            .append(", receiverKey=").append(receiverKey).append(", startDate=")
            .append(Formats.formatRelativeDate(startDate)).append("]").toString();
  }

  @Override
  public final int readFields(ByteBuffer bytebuffer)
  {
    // super consumes the whole Purchase group first, then this class's own count byte and fields
    // are read.
    int i = super.readFields(bytebuffer);
    byte byte0 = bytebuffer.get();
    for(int j = 0; j < byte0; j++)
    {
      int k = Serializer.readLength(bytebuffer);
      int l = bytebuffer.getInt();
      int i1 = bytebuffer.position();
      switch(l)
      {
      case -362022316:
        iAmInviter = Serializer.readBoolean(bytebuffer);
        break;
      case 1663128236:
        ownerKey = ElementKey.read(bytebuffer);
        break;
      case -2102574608:
        receiverKey = ElementKey.read(bytebuffer);
        break;
      default:
          addExtraField(bytebuffer, k, l, i);
          break;
      }
      readExtraField(bytebuffer, i1, k, l);
    }

    return 1 + i;
  }

  @Override
  public final int writeFields(ByteBuffer bytebuffer)
  {
    // Writes the complete Purchase group first. readFields reads it back through super in the
    // same order.
    int i = super.writeFields(bytebuffer);
    byte byte0 = 0;
    int j = writeLengthPlaceholder(bytebuffer);
    // iAmInviter is always written, the keys only when set, so the count is 1 to 3.
    byte0++;
    int k = writeHeaderPlaceholder(bytebuffer, -362022316);
    Serializer.writeBoolean(iAmInviter, bytebuffer);
    patchLength(bytebuffer, k);
    if(ownerKey != null)
    {
      byte0++;
      int l = writeHeaderPlaceholder(bytebuffer, 1663128236);
      ownerKey.write(bytebuffer);
      patchLength(bytebuffer, l);
    }
    if(receiverKey != null)
    {
      byte0++;
      int i1 = writeHeaderPlaceholder(bytebuffer, -2102574608);
      receiverKey.write(bytebuffer);
      patchLength(bytebuffer, i1);
    }
    writeFieldGroup(bytebuffer, byte0, j, i);
    return 1 + i;
  }
}
