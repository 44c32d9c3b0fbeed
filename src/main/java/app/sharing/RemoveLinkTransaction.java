/*
 * Removes the target element from the slots of the first locked GroupRoom. The target's element
 * key is the only dependency, and shouldWrapFailure returns true. Nothing of its own is
 * serialized: writeFields emits a zero-count field group, and readFields passes any fields it
 * finds to the extra-field handling.
 */
package app.sharing;

import app.access.ElementKey;
import app.access.KeyPair;
import app.codec2.Serializer;
import clearance2.GroupRoom;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public class RemoveLinkTransaction extends Transaction
{
  private KeyPair target;

  @Override protected final boolean shouldWrapFailure()
  {
    return true;
  }

  @Override protected final void applyTransition(LockSet store)
  {
    GroupRoom server = (GroupRoom) store.getEntries()[0];
    // The KeyPair's element key is the child key in the slots, and it is the same key that
    // getDependencyKeys returns.
    server.getSlots().removeChild(target.getElement());
  }

  @Override public final ElementKey[] getDependencyKeys()
  {
    return new ElementKey[]{target.getElement()};
  }

////////////////////////////////////////////////// Serializable operations

  @Override public final short getTypeId()
  {
    return 229;
  }

  @Override public final int readFields(ByteBuffer buffer)
  {
    int position = super.readFields(buffer);
    byte flag = buffer.get();
    for (int i = 0; i < flag; i++) {
      int code = Serializer.readLength(buffer);
      // Every field goes to the default branch, which reads the id and passes the field to the
      // extra-field handling.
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
