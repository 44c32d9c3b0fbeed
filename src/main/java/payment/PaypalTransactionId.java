/*
 * Identifies a PayPal transaction by one optional string id, serialized as a tagged group and
 * compared by that id. Purchase and PaymentDetails embed it, reading it through
 * BaseMessage.deserialize and writing it with toBytes.
 */
package payment;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public final class PaypalTransactionId extends BaseMessage
{
  private String id;

  @Override
  public final boolean equals(Object paramObject)
  {
    boolean flag = false;
    if(this == paramObject)
      flag = true;
    else if(paramObject == null || getClass() != paramObject.getClass())
      flag = false;
    else
    {
      PaypalTransactionId paypaltransactionid = (PaypalTransactionId)paramObject;
      // Two instances with null ids are equal; the getClass check rules out every other type.
      flag = id == null ? paypaltransactionid.id == null : id.equals(paypaltransactionid.id);
    }
    return flag;
  }

  @Override
  public final String toString()
  {
    // Prints as PaypalTransactionId{id=...} with the raw id, or id=null when unset.
    return (new StringBuilder()).append("PaypalTransactionId{id=").append(id).append("}").toString();
  }

  @Override
  public final int hashCode()
  {
    // A null id hashes to 0, consistent with equals.
    return id == null ? 0 : id.hashCode();
  }

  @Override
  public final short getTypeId()
  {
    return 0x13c;
  }

  @Override
  public final int readFields(ByteBuffer paramByteBuffer)
  {
    int i = super.readFields(paramByteBuffer);
    byte byte0 = paramByteBuffer.get();
    for(int j = 0; j < byte0; j++)
    {
      int k = Serializer.readLength(paramByteBuffer);
      int l = paramByteBuffer.getInt();
      int i1 = paramByteBuffer.position();
      switch(l)
      {
      // The tag matches writeFields; other classes reuse the same number, which works because each
      // reads only its own group.
      case 3355: 
        id = Serializer.readString(paramByteBuffer);
        break;
      default:
        addExtraField(paramByteBuffer, k, l, i);
        break;
      }
      readExtraField(paramByteBuffer, i1, k, l);
    }

    return 1 + i;
  }

  @Override
  public final int writeFields(ByteBuffer paramByteBuffer)
  {
    int i = super.writeFields(paramByteBuffer);
    byte byte0 = 0;
    int j = writeLengthPlaceholder(paramByteBuffer);
    // An unset id produces a group with count 0, and reading it back leaves id null.
    if(id != null)
    {
      byte0++;
      int k = writeHeaderPlaceholder(paramByteBuffer, 3355);
      Serializer.writeString(id, paramByteBuffer);
      patchLength(paramByteBuffer, k);
    }
    writeFieldGroup(paramByteBuffer, byte0, j, i);
    return 1 + i;
  }
}
