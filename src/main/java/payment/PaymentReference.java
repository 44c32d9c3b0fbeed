/*
 * Wraps a single optional string value as a message with its own type id, equality based on that
 * value, and a one-field tagged group.
 */
package payment;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public class PaymentReference extends BaseMessage
{
  private String value;

  public final String getValue()
  {
    return value;
  }

  @Override
  public String toString()
  {
    // For example PaymentReference(abc), or PaymentReference(null) when unset.
    return String.format("%s(%s)", new Object[]
        {
            PaymentReference.class.getSimpleName(), value
        });
  }

  @Override
  public final short getTypeId()
  {
    return 0x14f;
  }

  @Override
  public int hashCode()
  {
    // Null hashes to 0, and equals treats two null values as equal, so the two agree.
    return value != null ? value.hashCode() : 0;
  }

  @Override
  public boolean equals(Object paramObject)
  {
    boolean flag = false;
    if(this == paramObject)
      flag = true;
    else if(paramObject == null || getClass() != paramObject.getClass())
      flag = false;
    else
    {
      PaymentReference paymentreference = (PaymentReference)paramObject;
      flag = value != null ? value.equals(paymentreference.value) : paymentreference.value == null;
    }
    return flag;
  }

  @Override
  public final int readFields(ByteBuffer bytebuffer)
  {
    int i = super.readFields(bytebuffer);
    byte byte0 = bytebuffer.get();
    for(int j = 0; j < byte0; j++)
    {
      int k = Serializer.readLength(bytebuffer);
      int l = bytebuffer.getInt();
      int i1 = bytebuffer.position();
      switch(l)
      {
      // The tag matches writeFields; other classes reuse the same number, which works because each
      // reads only its own group.
      case 3355: 
        value = Serializer.readString(bytebuffer);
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
    int i = super.writeFields(bytebuffer);
    byte byte0 = 0;
    int j = writeLengthPlaceholder(bytebuffer);
    // When value is null no field is written and the count is 0; reading that back leaves value
    // null.
    if(value != null)
    {
      byte0++;
      int k = writeHeaderPlaceholder(bytebuffer, 3355);
      Serializer.writeString(value, bytebuffer);
      patchLength(bytebuffer, k);
    }
    writeFieldGroup(bytebuffer, byte0, j, i);
    return 1 + i;
  }

}
