/*
 * Retires a link, given as a KeyPair, on the first locked EncryptedFolder, with shouldWrapFailure
 * returning true for this transaction type (id 234). No fields of its own are written: writeFields
 * emits a field group with a zero count, and readFields passes whatever fields it meets to the
 * extra-field handling.
 */
package app.sharing;

import app.access.KeyPair;
import app.codec2.Serializer;
import app.entity2.EncryptedFolder;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public final class DeleteLinkTransaction extends Transaction
{
  private KeyPair link;

  @Override protected final boolean shouldWrapFailure()
  {
    return true;
  }

  @Override protected final void applyTransition(LockSet store)
  {
    EncryptedFolder room = (EncryptedFolder) store.getEntries()[0];
    room.retireLink(link);
  }

////////////////////////////////////////////////// Serializable operations

  @Override public final short getTypeId()
  {
    return 234;
  }

  @Override public final int readFields(ByteBuffer buffer)
  {
    int position = super.readFields(buffer);
    byte flag = buffer.get();
    for (int i = 0; i < flag; i++) {
      int code = Serializer.readLength(buffer);
      switch (code) {
        default : {
          int id = buffer.getInt();
          int rollback = buffer.position();
          addExtraField(buffer, code, id, position);
          readExtraField(buffer, rollback, code, id);
        }
        break;
      }
    }
    return position + 1;
  }

  @Override public final int writeFields(ByteBuffer buffer)
  {
    int position = super.writeFields(buffer);

    // The zero count and the reserved offset are computed inline because this class has no
    // optional fields.
    writeFieldGroup(buffer, (byte) 0, writeLengthPlaceholder(buffer), position);
    return position + 1;
  }
}
