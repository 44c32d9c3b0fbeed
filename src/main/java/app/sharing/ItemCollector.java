/*
 * Lock-stage finder whose role depends on the first flag. On a first call for the parent entry it
 * returns up to 101 of that entry's cached member keys as targets. On later calls it records each
 * element's node as a KeyPair in children. It reports LockState.NONE for every element and ignores
 * element errors. The children set is its only serialized field: it is written under a fixed id
 * with a count prefix and read back into a presized set.
 */
package app.sharing;

import app.access.ElementKey;
import app.access.KeyPair;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.BaseEntry;
import errors.ElementException;
import filefilter.NamedFilterRecord;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class ItemCollector extends TargetFinder
{
  private ElementKey parent;
  private HashSet<KeyPair> children;

  @Override public final Collection<ElementKey> findTargets(Element element, boolean first)
  {
    ArrayList<ElementKey> items = null;
    // A first call for any element other than the parent returns null, so no targets are added.
    if(first && element.getElementKey().equals(parent))
    {
      ElementKey[] cached = ((BaseEntry) element).getMembers();
      if(cached != null)
      {
        items = new ArrayList();
        // collects at most the first 101 members
        int i = 100;
        for(ElementKey key : cached)
        {
          items.add(key);
          // The check runs after each add: i is 100 after the first key and 0 after the 101st key,
          // which ends the loop.
          if(i-- <= 0) break;
        }
      }
    }
    else if(!first)
    {
      // The set is created lazily, so it stays null, and is not serialized, until a non-first call
      // arrives.
      if(children == null) children = new HashSet<>();
      children.add(new KeyPair(((NamedFilterRecord) element).getNode()));
    }
    return items;
  }

  @Override public final LockState lockState(Element object)
  {
    return LockState.NONE;
  }

  @Override public final void handleError(ElementException e)
  {
  }

  ////////////////////////////////////////////////// Serializable operations

  @Override public final short getTypeId()
  {
    return 1421;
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
        case -646508472 : {
          int count = Serializer.readCount(buffer);
          children = new HashSet<>(count);
          for (int s = 0; s < count; s++) {
            KeyPair child = KeyPair.read(buffer);
            children.add(child);
          }
        }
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
    int offset = writeLengthPlaceholder(buffer);
    if (children != null) {
      // This id must match the case in readFields, or the children are read back as an extra
      // field.
      int rollback = writeHeaderPlaceholder(buffer, -646508472);
      int count = children.size();
      Serializer.writeCount(count, buffer);
      for (KeyPair child : children) {
        child.write(buffer);
        count--;
      }
      // count reaches zero only if the number of elements iterated equals the size written as the
      // prefix.
      assert count == 0;
      patchLength(buffer, rollback);
      fields = 1;
    }
    writeFieldGroup(buffer, (byte) fields, offset, position);
    return position + 1;
  }
}
