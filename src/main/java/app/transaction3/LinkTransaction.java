/*
 * Links a set of files into a destination folder and can remove existing links from it, as one
 * non-retryable transaction. The constructor decides between a writable folder, locked through an
 * owner SubsetFilter, and an inaccessible encrypted one, locked once through OnceSource. It also
 * builds the PermissionAcl and one LinkedFileTask per file. While locking, those tasks record each
 * file's name, and for read-only business-group folders they also record a content key and merge
 * into copyTarget. applyTransition uses those maps to update the folder's journal or slots,
 * applies link deletions, and runs the file tasks. Access entries from the PermissionAcl are
 * stamped in dispatch and checked again in onCompleted.
 */
package app.transaction3;

import lombok.SneakyThrows;
import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import app.access.KeyPair;
import app.access.Privilege;
import app.activity.ListRecord;
import app.activity.Record;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.ChildLink;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import app.entity2.VersionedEntry;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.melvenex.MetaBase;
import app.lock.rule.TargetFinder;
import app.notify.NotificationListener;
import app.policy.HighPrioritySelector;
import app.policy.KeyedSelector;
import app.policy.OnceSource;
import app.policy.PermissionAcl;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.resources.Messages;
import app.stamp.StampStore;
import app.state.EventRouter;
import app.state.SubsetFilter;
import app.transaction.LockSet;
import message2.ChangeSet;
import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.NamedKeyExceptionC;
import errors.StampStoreException;
import app.journal.JournaledChildren;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.messages.MessageVisitor;
import protocol.messages.ResultPayloadClient;
import protocol.messages.StatusNoticeHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Links files into a folder and optionally removes existing links from it.
 */
public class LinkTransaction extends Transaction {

  /**
   * Also used by LinkedFileTask to log ignored errors.
   */
  static final Logger log = LoggerFactory.getLogger(LinkTransaction.class);

  /**
   * Merged by LinkedFileTask only when the folder is read-only. When set, readFirst returns it
   * instead of the base record, and it is one of the two serialized fields.
   */
  ListRecord copyTarget;

  /**
   * False when the destination folder is not accessible through its store.
   */
  boolean writable;
  private TargetFinder readOnlyLock;

  private KeyPair folderKey;
  private ElementKey[] files;
  private ElementMetadata[] linksToDelete;

  protected PermissionAcl linkSet;

  private SubsetFilter ownerLock;
  private KeyedSelector folderLock;

  private ArrayList<HighPrioritySelector> fileTasks;

  /**
   * Keyed by file owner; fileVersions is filled by every recorded file, fileContentKeys only for
   * business-group folders when the transaction is read-only.
   */
  HashMap<ElementKey, FileName> fileVersions;
  HashMap<ElementKey, MetaBase> fileContentKeys;

  /**
   * @param folder        destination folder
   * @param files         entries to be linked
   * @param linksToDelete links to remove; must be empty for a read-only folder
   */
  public LinkTransaction(FileNode folder, ElementKey[] files, ElementMetadata[] linksToDelete) throws ElementException {
    // Only the destination folder contributes write keys.
    super(folder.getSession(), folder.getUser(), collectWriteKeys(new Element[] { folder }));

    // Only an encrypted folder that is not accessible becomes read-only: writable is false,
    // ownerLock stays null, and applyTransition skips setOwner. Every other folder is writable.
    if (folder instanceof EncryptedFolder && !((EncryptedFolder) folder).isAccessible(folder
     .getMetaProvider())) {
      assert linksToDelete == null || linksToDelete.length == 0 : "Cannot delete links on a read-only " +
       "folder";
      writable = false;
      readOnlyLock = new OnceSource(folder.getOwner());
    } else {
      ownerLock = new SubsetFilter(folder.getOwner());
      writable = true;
    }
    folderKey = folder.getKeyPair();
    this.linksToDelete = linksToDelete;
    this.files = files;

    linkSet = new PermissionAcl(folder, files, linksToDelete);
    folderLock = new KeyedSelector(rootId);
    fileTasks = new ArrayList<>();
    // One task per file, each file key asserted to be named.
    for (ElementKey f : files) {
      assert f.isNamed();
      fileTasks.add(new LinkedFileTask(this, f));
    }

    fileVersions = new HashMap<>();
    fileContentKeys = new HashMap<>();
  }

  @Override
  protected final boolean isRetryable() {
    return false;
  }

  @Override
  protected final Record readFirst(Element[] es) throws ConnectionError {
    return copyTarget != null ? copyTarget : super.readFirst(es);
  }

  @Override
  protected final void checkWriteAccess(Privilege[] require, Element[] es) throws
   FacadeBaseException {
    // If the required privileges fail, CLEAR_TRASH alone is tried instead; an exception from that
    // second check propagates.
    try {
      super.checkWriteAccess(require, es);
    } catch (FacadeBaseException e) {
      super.checkWriteAccess(new Privilege[] { Privilege.CLEAR_TRASH }, es);
    }
  }

  /**
   * Called by LinkedFileTask.lockState for each entry; empty here, so subclasses may override it.
   */
  protected void setCallback(Element retrieved) { }

  @Override
  public void addStages(ArrayList<TargetFinder> stages) {
    super.addStages(stages);
    stages.add(linkSet);
    // Exactly one of ownerLock or readOnlyLock is added, matching writable.
    if (writable) {
      stages.add(ownerLock);
    } else {
      stages.add(readOnlyLock);
    }
    stages.addAll(fileTasks);
    stages.add(folderLock);
  }

  @Override
  public final ElementKey[] getDependencyKeys() {
    return linkSet.getPendingNames();
  }

  @Override
  public final String getName() {
    return Messages.getString("Transaction.105");
  }

  @Override
  protected void applyTransition(LockSet locks) throws ElementException, FacadeBaseException {
    FileNode folder = (FileNode) locks.getMeta(folderKey);
    JournaledChildren foldRecord = folder.getRecordIfSet(locks);

    // With a journal, each recorded file's name hash is removed. The content key is null for files
    // without an entry in fileContentKeys, which covers every file when the folder is writable.
    if (foldRecord != null) {
      for (ElementKey owner : fileVersions.keySet()) {
        try {
          foldRecord.removeChild(owner, folder.computeNameHash(fileVersions.get(owner),
           fileContentKeys.get(owner)));
        } catch (NamedKeyExceptionC e) {
          // A failing removal is logged and the remaining files are still processed.
          log.warn("", e);
        }
      }
    } else {
      // Without a journal, each file key is added to the folder's slots.
      for (ElementKey f : files) {
        folder.getSlots().addAll(new ElementKey[]{f});
      }
    }

    if (linksToDelete != null && linksToDelete.length > 0) {
      folder.applyLinkUpdates(linksToDelete, linkSet.getAccessEntries(), linkSet.getIndex());
    }

    for (HighPrioritySelector fileTask : fileTasks) {
      fileTask.applyTo(key, locks);
    }

    if (writable) {
      folder.setOwner(getLoginName(), rootId, ownerLock.getRevision());
    }

    // The index's deletes are applied to folderLock last, after all folder changes above.
    linkSet.getIndex().applyDeletesTo(folderLock);
  }

  @Override
  @SneakyThrows(FacadeBaseException.class)
  protected final void dispatch(MessageVisitor cmds, Record rec, StatusNoticeHandler notifier) throws
   ConnectionError {
    // For each access entry, each link's stamp is checked and a result payload is visited; links
    // already deleted are skipped. Only after all visits are the signals stored, and store
    // failures are ignored.
    if (linkSet.hasAccessEntries()) {
      for (Map.Entry<ElementKey, ArrayList<ChildLink>> post : linkSet.getAccessEntries()
       .entrySet()) {
        final ArrayList<ResultPayloadClient> results = new ArrayList<>();
        for (ChildLink e : post.getValue()) {
          try {
            KeyPair link = new KeyPair(post.getKey(), e.getItemKey());
            session.getStampStore().checkStamp(link);
            ResultPayloadClient stamped = new ResultPayloadClient();
            results.add(stamped);
            cmds.visitResultPayload(stamped, link);
          } catch (ElementDeletedException ignore) { }
        }

        StampStore store = session.getStampStore();
        for (ResultPayloadClient e : results) {
          try {
            store.put(post.getKey(), e.signal());
          } catch (StampStoreException ignore) { }
        }
      }
    }
    super.dispatch(cmds, rec, notifier);
  }

  @Override
  protected final ChangeSet getCompletionHook() {
    return linkSet.getIndex();
  }

  @Override
  protected final synchronized void onCompleted(MetaTransactionResponse response,
   NotificationListener listener) {
    // Schedules a check on every linked item before the base completion runs; items that fail to
    // load are skipped.
    if (linkSet.hasAccessEntries()) {
      EventRouter router = session.getEventRouter();
      for (Map.Entry<ElementKey, ArrayList<ChildLink>> entry : linkSet.getAccessEntries()
       .entrySet()) {
        for (ChildLink link : entry.getValue()) {
          try {
            VersionedEntry item = (VersionedEntry) session.getElementCache().get(
             new KeyPair(entry.getKey(), link.getItemKey()));
            router.scheduleCheck(item);
          } catch (ElementException e) {
            // not that interesting, ignore
          }
        }
      }
    }
    super.onCompleted(response, listener);
  }

  @Override
  public short getTypeId() {
    return 105;
  }

  // for deserialization
  public LinkTransaction() { }

  @Override
  public int readFields(final ByteBuffer buffer) {
    // Layout after the base part: a one-byte field count, then per field a length, an int id and
    // the payload. Ids must match writeFields. Only linkSet and copyTarget are restored; files,
    // tasks and writable keep their defaults. Unknown ids are kept as extras. The +1 counts the
    // count byte.
    int size = super.readFields(buffer);
    final byte fields = buffer.get();
    for (int ix = 0; ix < fields; ix++) {
      int fieldLength = Serializer.readFieldLength(buffer);
      int fieldId = buffer.getInt();
      final int expected = buffer.position();
      switch (fieldId) {
        case 3198785:
          linkSet = (PermissionAcl) deserialize(buffer);
          break;
        case -1046289856:
          copyTarget = (ListRecord) deserialize(buffer);
          break;
        default:
          addExtraField(buffer, fieldLength, fieldId, size);
      }
      readExtraField(buffer, expected, fieldLength, fieldId);
    }
    return size + 1;
  }

  /**
   * copyTarget is written before linkSet, and only non-null fields are written and counted.
   */
  @Override
  public int writeFields(final ByteBuffer buffer) {
    int size = super.writeFields(buffer);

    byte fieldCount = 0;
    int countPosition = writeLengthPlaceholder(buffer);
    if (copyTarget != null) {
      fieldCount++;
      int fieldStart = writeHeaderPlaceholder(buffer, -1046289856);
      copyTarget.toBytes(buffer);
      patchLength(buffer, fieldStart);
    }
    if (linkSet != null) {
      fieldCount++;
      int fieldStart = writeHeaderPlaceholder(buffer, 3198785);
      linkSet.toBytes(buffer);
      patchLength(buffer, fieldStart);
    }

    writeFieldGroup(buffer, fieldCount, countPosition, size);

    return size + 1;
  }
}
