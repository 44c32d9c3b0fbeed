/*
 * Carries the details of a payment, mostly as strings plus a PayPal transaction id and an element
 * key, encoded as a tagged field group after the BaseMessage fields. Only the captured flag is
 * always written; every other field is written only when non-null, so absent fields stay null
 * after a round trip. readFields dispatches on each field's int tag, so the order of cases and of
 * writes does not matter, but each tag must be identical on both sides.
 */
package payment;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public final class PaymentDetails extends BaseMessage
{
  private String note;
  private boolean captured;
  private String reference;
  private String code;
  private String merchantId;
  private String currency;
  private String token;
  private PaypalTransactionId transactionId;
  private String description;
  /**
   * Kept as text, so this class does no parsing or rounding of the amount.
   */
  private String amount;
  private String invoiceNumber;
  private ElementKey payerInfo;

  @Override
  public final short getTypeId()
  {
    return 0x13b;
  }

  @Override
  public final int readFields(ByteBuffer bytebuffer)
  {
    // Reads the BaseMessage part first, then the byte count of this class's fields.
    int i = super.readFields(bytebuffer);
    byte byte0 = bytebuffer.get();
    for(int j = 0; j < byte0; j++)
    {
      int k = Serializer.readLength(bytebuffer);
      int l = bytebuffer.getInt();
      int i1 = bytebuffer.position();
      switch(l)
      {
      // Listed first, but it still only catches tags that match no case; those go to
      // addExtraField.
      default:
        addExtraField(bytebuffer, k, l, i);
        break;

      case 1385331534: 
        // Pairs with transactionId.toBytes in writeFields; the two must stay matched.
        transactionId = (PaypalTransactionId)BaseMessage.deserialize(bytebuffer);
        break;

      case 3373707: 
        currency = Serializer.readString(bytebuffer);
        break;

      case 957831062: 
        code = Serializer.readString(bytebuffer);
        break;

      case -1926036653: 
        captured = Serializer.readBoolean(bytebuffer);
        break;

      case 2012106040: 
        note = Serializer.readString(bytebuffer);
        break;

      case -1581184615: 
        merchantId = Serializer.readString(bytebuffer);
        break;

      case -4398157: 
        token = Serializer.readString(bytebuffer);
        break;

      case -1218714946: 
        description = Serializer.readString(bytebuffer);
        break;

      case -1218714947: 
        amount = Serializer.readString(bytebuffer);
        break;

      case -147152236: 
        payerInfo = ElementKey.read(bytebuffer);
        break;

      case 109757585: 
        reference = Serializer.readString(bytebuffer);
        break;

      case 3053931: 
        invoiceNumber = Serializer.readString(bytebuffer);
        break;
      }
      // Runs after every field with the value's start position, declared length and tag.
      readExtraField(bytebuffer, i1, k, l);
    }

    return 1 + i;
  }

  @Override
  public final int writeFields(ByteBuffer bytebuffer)
  {
    // Superclass fields go first. readFields reads them back through super in the same order
    // before this level's group.
    int i = super.writeFields(bytebuffer);
    byte byte0 = 0;
    // j goes back to writeFieldGroup with the final count and the superclass result.
    int j = writeLengthPlaceholder(bytebuffer);
    if(amount != null)
    {
      byte0++;
      // For each field: reserve a header with the tag, write the value, then patchLength fills in
      // its length.
      int k = writeHeaderPlaceholder(bytebuffer, -1218714947);
      Serializer.writeString(amount, bytebuffer);
      patchLength(bytebuffer, k);
    }
    if(description != null)
    {
      byte0++;
      int l = writeHeaderPlaceholder(bytebuffer, -1218714946);
      Serializer.writeString(description, bytebuffer);
      patchLength(bytebuffer, l);
    }
    if(invoiceNumber != null)
    {
      byte0++;
      int i1 = writeHeaderPlaceholder(bytebuffer, 3053931);
      Serializer.writeString(invoiceNumber, bytebuffer);
      patchLength(bytebuffer, i1);
    }
    if(code != null)
    {
      byte0++;
      int j1 = writeHeaderPlaceholder(bytebuffer, 957831062);
      Serializer.writeString(code, bytebuffer);
      patchLength(bytebuffer, j1);
    }
    if(merchantId != null)
    {
      byte0++;
      int k1 = writeHeaderPlaceholder(bytebuffer, -1581184615);
      Serializer.writeString(merchantId, bytebuffer);
      patchLength(bytebuffer, k1);
    }
    // The boolean has no null state, so it is always counted and written; the count ranges from 1
    // to 12.
    byte0++;
    int l1 = writeHeaderPlaceholder(bytebuffer, -1926036653);
    Serializer.writeBoolean(captured, bytebuffer);
    patchLength(bytebuffer, l1);
    if(currency != null)
    {
      byte0++;
      int i2 = writeHeaderPlaceholder(bytebuffer, 3373707);
      Serializer.writeString(currency, bytebuffer);
      patchLength(bytebuffer, i2);
    }
    if(token != null)
    {
      byte0++;
      int j2 = writeHeaderPlaceholder(bytebuffer, -4398157);
      Serializer.writeString(token, bytebuffer);
      patchLength(bytebuffer, j2);
    }
    if(transactionId != null)
    {
      byte0++;
      int k2 = writeHeaderPlaceholder(bytebuffer, 1385331534);
      transactionId.toBytes(bytebuffer);
      patchLength(bytebuffer, k2);
    }
    if(note != null)
    {
      byte0++;
      int l2 = writeHeaderPlaceholder(bytebuffer, 2012106040);
      Serializer.writeString(note, bytebuffer);
      patchLength(bytebuffer, l2);
    }
    if(reference != null)
    {
      byte0++;
      int i3 = writeHeaderPlaceholder(bytebuffer, 109757585);
      Serializer.writeString(reference, bytebuffer);
      patchLength(bytebuffer, i3);
    }
    if(payerInfo != null)
    {
      byte0++;
      int j3 = writeHeaderPlaceholder(bytebuffer, -147152236);
      payerInfo.write(bytebuffer);
      patchLength(bytebuffer, j3);
    }
    writeFieldGroup(bytebuffer, byte0, j, i);
    // One more than the superclass result, matching readFields.
    return 1 + i;
  }
}
