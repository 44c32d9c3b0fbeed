/*
 * Creates a new FilterAction item from the first locked EncryptedFolder and an EntryListMessage,
 * adds it to the lock set, and records the item's key in the folder. The content is the only field
 * this class serializes, and it is written under a fixed id that readFields matches. Fields with
 * any other id are passed to addExtraField.
 */
package app.sharing;

import app.codec2.Serializer;
import app.entity2.EncryptedFolder;
import filefilter.FilterAction;
import app.metadata.EntryListMessage;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public class CreateItemTransaction2 extends Transaction
{
  private EntryListMessage content;

  @Override protected final void applyTransition(LockSet store)
  {
    EncryptedFolder folder = (EncryptedFolder) store.getEntries()[0];

    FilterAction item = new FilterAction(folder, content);
    // The item is registered in the lock set before the folder takes its key.
    store.addElement(item);
    folder.addEntry(item.getElementKey());
  }

////////////////////////////////////////////////// Serializable operations

  @Override public final short getTypeId()
  {
    return 246;
  }

  public CreateItemTransaction2()
  {
  }

  @Override public final int readFields(ByteBuffer buffer)
  {
    int position = super.readFields(buffer);
    byte flag = buffer.get();
    for (int i = 0; i < flag; i++) {
      int code = Serializer.readLength(buffer);
      int id = buffer.getInt();
      int rollback = buffer.position();
      switch (id) {
        case -1553550526 :
          content = (EntryListMessage) BaseMessage.deserialize(buffer);
        break;
        default :
          addExtraField(buffer, code, id, position);
        break;
      }
      readExtraField(buffer, rollback, code, id);
    }
    return position + 1;
  }

  @Override public final int writeFields(ByteBuffer buffer)
  {
    int position = super.writeFields(buffer);

    int fields = 0;
    // The field count is known only after the optional field is written, so it is passed to
    // writeFieldGroup together with the offset reserved here.
    int offset = writeLengthPlaceholder(buffer);
    if (content != null) {
      fields++;
      // The id must match the case in readFields.
      int rollback = writeHeaderPlaceholder(buffer, -1553550526);
      content.toBytes(buffer);
      // patchLength returns to the header reserved above once the content bytes have been written.
      patchLength(buffer, rollback);
    }
    writeFieldGroup(buffer, (byte) fields, offset, position);
    return position + 1;
  }
}
