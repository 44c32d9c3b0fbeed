/*
 * Moves a file node under a destination parent with a normalized name, as a transaction with type
 * id 107. The constructor separates a plain move from one whose source is an encrypted folder that
 * its own session cannot access; only the latter gets a once-only lock listener and an inserter
 * that is given the parent. addStages adds the inserter, adds a MoveLockListener when the key is
 * active and the target is a folder, and adds the once-only listener in the inaccessible case.
 * applyTransition checks that the name is free and relinks the node. It then either stamps the new
 * owner or keeps a merge result. The merge result is the only serialized field, and readFirst
 * returns it instead of the base record.
 */
package app.sharing;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.codec2.Serializer;
import app.activity.ListRecord;
import app.activity.Record;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import app.entity2.NodeHandler;
import app.fault.SilentAbortException;
import app.conflict.ItemPreconditionException;
import app.conflict.NameExistsException;
import errors.ElementException;
import errors.ConnectionError;
import app.lock.rule.TargetFinder;
import app.policy.ChildInserter;
import app.policy.ChildListMerger;
import app.policy.OnceSource;
import app.queue.Transaction;
import app.resources.Messages;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import codec.ServerClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class MoveCopyTransaction extends Transaction
{
  private ListRecord mergeResult;
  private FileName policy;
  KeyPair source;
  /**
   * Pairs the source node's user with the destination parent key; MoveLockListener reads both this
   * and source.
   */
  KeyPair target;
  private boolean sameLocation;
  private TargetFinder lockListener;
  private ChildInserter helper;

  public MoveCopyTransaction(ElementKey key, ElementKey parent, FileNode src, FileName dest) throws ElementException
  {
    super(src.getSession(), key, collectKeysWith(new Element[]{src}, parent));
    // The name is normalized once, and the same value is used for the lookup and the insert.
    policy = dest.normalized();
    source = src.getKeyPair();
    target = new KeyPair(src.getUser(), parent);
    // An encrypted folder counts as a different location only when its session context cannot
    // access it.
    if(src instanceof EncryptedFolder && (!((EncryptedFolder) src).isAccessible(src.getSessionContext())))
    {
      sameLocation = false;
      lockListener = new OnceSource(src.getElementKey());
      helper = ChildInserter.createInserter(policy, src, parent);
    }
    else
    {
      sameLocation = true;
      helper = ChildInserter.createInserter(policy, src, null);
    }
  }

  @Override public final Record readFirst(Element[] elements) throws ConnectionError
  {
    // Once applyTransition or readFields has set a merge result, it replaces the base record.
    return mergeResult != null ? mergeResult : super.readFirst(elements);
  }

  @Override public final void addStages(ArrayList<TargetFinder> stages)
  {
    super.addStages(stages);
    stages.add(helper);
    if(key.isActive() && target.getElement().matchesType(CodeSets.FOLDER))
      stages.add(new MoveLockListener(this));
    if(!sameLocation)
      stages.add(lockListener);
  }

  @Override public final String getName()
  {
    return Messages.translate("Transaction.107");
  }

  @Override protected final void applyTransition(LockSet store) throws ElementException, SilentAbortException, ItemPreconditionException
  {
    FileNode node = (FileNode) store.getMeta(source);
    BaseEntry folder = (BaseEntry) store.getMeta(target);

    // A deleted destination fails with a precondition exception that names its path and key.
    if(folder.isDeleted())
      throw new ItemPreconditionException("File was deleted: " + folder.getFileName().getPath(), folder.getElementKey());
    ElementKey key = helper.resolveName(node, policy);
    // A null result is treated as meaning the name is free at the destination.
    if(key == null)
    {
      // A password folder destination is first added to its owner's storage under the new name.
      if(folder instanceof EncryptedFolder && ((EncryptedFolder) folder).getStorageStrict().hasPassword())
      {
        NodeHandler owner = (NodeHandler) store.getMeta(new KeyPair(folder.getUser()));
        owner.getStorage().addFolder(folder.getElementKey(), policy);
      }

      helper.replaceChild(node, node.getRecordIfSet(store), folder.getFileName(), folder.getElementKey());
      folder.setPending(policy);
      helper.insertChildByPath(node, node.getRecordIfSet(store), policy, folder.getElementKey());

      // A plain move records the login name, rootId and server time as the new owner; the
      // inaccessible-folder case keeps the merged child list instead.
      if(sameLocation)
        node.setOwner(getLoginName(), rootId, ServerClock.currentTime());
      else
        mergeResult = ChildListMerger.mergeResults(null, (EncryptedFolder) node);
    }
    else if(folder.getElementKey().equals(key))
    {
      // The name resolves to the destination's own key, so the move is dropped without an error.
      throw new SilentAbortException();
    }
    else
    {
      // If any other element holds the name, the move fails with that element's key.
      throw new NameExistsException(key);
    }
  }

////////////////////////////////////////////////// Serializable operations

  @Override public final short getTypeId()
  {
    return 107;
  }

  public MoveCopyTransaction()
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
        case -1046289856 :
          mergeResult = (ListRecord) BaseMessage.deserialize(buffer);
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
    if (mergeResult != null) {
      fields++;
      int rollback = writeHeaderPlaceholder(buffer, -1046289856);
      mergeResult.toBytes(buffer);
      patchLength(buffer, rollback);
    }
    writeFieldGroup(buffer, (byte) fields, offset, position);
    return position + 1;
  }
}
