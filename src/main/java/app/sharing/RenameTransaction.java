/*
 * Renames a link on a file node from its old metadata to a new file name, with a ChildInserter
 * stage that resolves the new name. If resolveName returns null, the name is treated as free, and
 * the node is renamed and its owner stamped. A result equal to the old name's secondary key aborts
 * silently. Any other result aborts with a message. No fields of its own are serialized.
 */
package app.sharing;

import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import app.codec2.Serializer;
import app.entity2.FileNode;
import app.fault.AbortException;
import app.fault.SilentAbortException;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.resources.Messages;
import app.transaction.LockSet;
import app.policy.ChildInserter;
import codec.ServerClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class RenameTransaction extends Transaction
{
  private ElementMetadata oldName;
  private FileName newName;
  private ChildInserter renameHelper;

  @Override public final void addStages(ArrayList<TargetFinder> stages)
  {
    super.addStages(stages);
    stages.add(renameHelper);
  }

  @Override public final String getName()
  {
    return Messages.translate("Transaction.149");
  }

  @Override protected final void applyTransition(LockSet store) throws AbortException
  {
    FileNode node = (FileNode) store.getEntries()[0];
    ElementKey key = renameHelper.resolveName(node, newName);
    if(key == null)
    {
      node.renameLink(oldName, newName);
      // The login name, rootId and server time are recorded on the node as its new owner stamp.
      node.setOwner(getLoginName(), rootId, ServerClock.currentTime());
    }
    else if(key.equals(oldName.getSecondaryKey()))
    {
      // The name resolves to the item's own old key, so there is nothing to rename.
      throw new SilentAbortException();
    }
    else
    {
      // Another element holds the name; the message quotes the requested name.
      throw new AbortException("Renaming failed: another item names '" + newName + "' already exists.");
    }
  }

////////////////////////////////////////////////// Serializable operations

  @Override public final short getTypeId()
  {
    return 149;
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

    writeFieldGroup(buffer, (byte) 0, writeLengthPlaceholder(buffer), position);
    return position + 1;
  }
}
