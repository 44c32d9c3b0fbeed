/*
 * Rebuilds a versioned entry against a list of folder contents, using the lock stages to learn
 * first whether the entry matches and which item keys it holds. addStages appends a
 * FilterListener, which writes matched and items into this object, and then the KeyedSelector
 * built on rootId. getDependencyKeys turns those items into an array, and applyTransition passes
 * the same selector and ChangeSet to rebuildFor. The ChangeSet is also returned as the completion
 * hook, so one instance is shared between the rebuild and completion. Nothing of its own is
 * serialized.
 */
package app.sharing;

import message2.ChangeSet;
import app.codec2.Serializer;
import app.access.ElementKey;
import app.entity2.VersionedEntry;
import app.lock.rule.TargetFinder;
import app.policy.KeyedSelector;
import app.queue.Transaction;
import app.transaction.LockSet;
import store.content.Content;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class FilterTransaction extends Transaction
{
  ArrayList<Content> folders;
  /** set by FilterListener */
  List<ElementKey> items;
  /** set by FilterListener */
  boolean matched;
  private KeyedSelector itemLock;
  private ChangeSet lockHelper;

  public FilterTransaction(VersionedEntry element, ArrayList<Content> smartFolders)
  {
    super(element);
    folders = smartFolders;
    // rootId is read from the base class after super(element) has run.
    itemLock = new KeyedSelector(rootId);
    lockHelper = new ChangeSet();
  }

  @Override protected final boolean shouldWrapFailure()
  {
    return true;
  }

  @Override public final void addStages(ArrayList<TargetFinder> stages)
  {
    super.addStages(stages);
    stages.add(new FilterListener(this));
    stages.add(itemLock);
  }

  @Override public final ElementKey[] getDependencyKeys()
  {
    // Returns null rather than an empty array when the listener found no items or never set them.
    return (items == null || items.isEmpty()) ? null : items.toArray(new ElementKey[items.size()]);
  }

  @Override protected final ChangeSet getCompletionHook()
  {
    return lockHelper;
  }

  @Override protected final void applyTransition(LockSet store)
  {
    VersionedEntry object = (VersionedEntry) store.getEntries()[0];
    object.rebuildFor(lockHelper, folders, itemLock);
  }

////////////////////////////////////////////////// Serializable operations

  @Override public final short getTypeId()
  {
    return 218;
  }

  public FilterTransaction()
  {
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
