/*
 * Sets the label of the first locked entry to a comment string as a transaction with type id 108,
 * using a translated message key for its display name. The label goes through setLabelChecked on
 * the entry. Its serialized form adds no fields of its own after the base fields: writing emits an
 * empty field group, and reading hands every field it finds to the extra-field handling.
 */
package app.sharing;

import app.codec2.Serializer;
import app.entity2.BaseEntry;
import app.queue.Transaction;
import app.resources.Messages;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public final class CommentTransaction2 extends Transaction
{
  private String comment;

  @Override public final String getName()
  {
    return Messages.translate("Transaction.108");
  }

  @Override protected final void applyTransition(LockSet store)
  {
    BaseEntry element = (BaseEntry) store.getEntries()[0];
    element.setLabelChecked(comment);
  }

////////////////////////////////////////////////// Serializable operations

  @Override public final short getTypeId()
  {
    return 108;
  }

  @Override public final int readFields(ByteBuffer buffer)
  {
    int position = super.readFields(buffer);
    // The byte read here is the number of fields that follow; each field starts with a length code
    // and an int id.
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
    int fields = 0;
    int offset = writeLengthPlaceholder(buffer);
    writeFieldGroup(buffer, (byte) fields, offset, position);
    return position + 1;
  }
}
