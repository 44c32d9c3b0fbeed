/*
 * Wraps one optional product label string as a message with its own type id; equality, hashing and
 * printing all rest on that label.
 */
package payment;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public class ProductLabel extends BaseMessage
{
  private String label;

  public final String getLabel()
  {
    return label;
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
      ProductLabel productlabel = (ProductLabel)paramObject;
      // Two null labels count as equal, and hashCode gives 0 for null, so the two agree.
      flag = label != null ? label.equals(productlabel.label) : productlabel.label == null;
    }
    return flag;
  }

  @Override
  public String toString()
  {
    // Prints as ProductLabel(text), or ProductLabel(null) when unset.
    return (new StringBuilder()).append(ProductLabel.class.getSimpleName()).append("(").append(label).append(")").toString();
  }

  @Override
  public int hashCode()
  {
    return label != null ? label.hashCode() : 0;
  }

  @Override
  public final short getTypeId()
  {
    return 0x147;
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
      // The tag must match the one written in writeFields.
      case 3355: 
        label = Serializer.readString(bytebuffer);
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
    // An unset label produces a group with count 0, and reading it back leaves label null.
    if(label != null)
    {
      byte0++;
      int k = writeHeaderPlaceholder(bytebuffer, 3355);
      Serializer.writeString(label, bytebuffer);
      patchLength(bytebuffer, k);
    }
    writeFieldGroup(bytebuffer, byte0, j, i);
    return 1 + i;
  }

}
