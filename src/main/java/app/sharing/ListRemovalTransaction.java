/*
 * Removes stale children from an entry and requires edit privilege. The keys are gathered by
 * ItemLockListener during locking and applied in applyTransition. Item-type keys are removed from
 * the slots, any other key clears the tag, and an empty list aborts silently. Both constructors
 * create the items list so the listener can always append to it. No fields of its own are
 * serialized.
 */
package app.sharing;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.Privilege;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.fault.SilentAbortException;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.transaction.LockSet;
import app.codec2.Serializer;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ListRemovalTransaction extends Transaction
{
  public static final Privilege EDIT_PRIVILEGE = Privilege.EDIT_ELEMENT;
  ArrayList<ElementKey> items;

  public ListRemovalTransaction(BaseEntry owner)
  {
    super(owner);
    items = new ArrayList<>();
  }

  @Override protected final Privilege[] toLevels(Element[] elements)
  {
    // The same single privilege is required whatever elements are passed.
    return new Privilege[]{EDIT_PRIVILEGE};
  }

  @Override public final void addStages(ArrayList<TargetFinder> stages)
  {
    super.addStages(stages);
    stages.add(new ItemLockListener(this));
  }

  @Override protected final void applyTransition(LockSet store) throws SilentAbortException
  {
    BaseEntry bucket = (BaseEntry) store.getEntries()[0];
    // If the listener gathered nothing, there is no change to make, so the transaction aborts
    // silently.
    if(items.isEmpty()) throw new SilentAbortException();
    // Non-item keys come from the tag link, so they clear the tag instead of a slot.
    for(ElementKey key : items)
      if(key.matchesType(CodeSets.ITEM))
        bucket.getSlots().removeChild(key);
      else
        bucket.setTag(null);
  }

////////////////////////////////////////////////////////// Serializable operations

  @Override public final short getTypeId()
  {
    return 241;
  }

  public ListRemovalTransaction()
  {
    items = new ArrayList<>();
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
