/*
 * Applies a delete or rename of a versioned source entry under locks gathered by staged finders,
 * then posts any resulting links once the transaction completes. applyTransition reads the locked
 * folders and source from the lock set and attaches the target entry to the destination folder. It
 * then either replaces a deleted source or renames a live one. A live source with content leaves a
 * copy of that content under the old name in the start folder. Newly created ChildLinks are kept
 * in links, serialized with the lock ChangeSet, and handed to PostedLinkScheduler in onCompleted.
 */
package app.transaction3;

import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.codec2.Serializer;
import app.conflict.GenericTransactionException;
import app.conflict.ItemConflictException;
import app.entity.Element;
import app.entity2.ChildLink;
import app.entity2.ContentRef;
import app.entity2.EmptyNodeHolder;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import app.entity2.VersionedEntry;
import filefilter.BlobElement;
import app.lock.rule.TargetFinder;
import media.extras.Extras;
import app.notify.NotificationListener;
import app.policy.ChildInserter;
import app.policy.HighPrioritySelector;
import app.policy.KeyedSelector;
import app.policy.OwnerSelector;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.resources.Messages;
import app.state.SubsetFilter;
import app.transaction.LockSet;
import app.upload3.ContentRecord;
import message2.ChangeSet;
import codec.ServerClock;
import errors.ElementException;
import errors.NamedKeyExceptionA;
import errors.NamedKeyExceptionB;
import errors.NamedKeyExceptionC;
import app.journal.JournaledChildren;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sys.ArrayUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes a file entry. Links created on the way are posted to the posted files folder once the
 * transaction has completed.
 */
public class DeleteTransaction extends Transaction {

  private static final Logger log = LoggerFactory.getLogger(DeleteTransaction.class);

  /**
   * Change set shared across the apply: its deletes go to dirStep, and it is passed to
   * storeVersion, initialize and removeVersions. It also serves as the completion hook and is
   * serialized.
   */
  private ChangeSet lock;
  // older serialized form holding a single link; see links
  @Deprecated private ChildLink singleLink;
  /**
   * Filled by initialize calls that return a link, for the copy and for the source; read by
   * onCompleted and writeFields.
   */
  private ArrayList<ChildLink> links;
  private FileName version;
  ContentRecord newKey, oldKey;
  Extras options;

  private DeleteTargetLocks lockCollector;
  private OwnerSelector deleteStep;
  private ChildInserter sourceStep, targetStep;
  private KeyedSelector dirStep;
  private HighPrioritySelector linkTask;
  private SubsetFilter ownerLock;

  private KeyPair currentKey;

  /**
   * Appended after the base stages in this order, with lockCollector first among them and linkTask
   * last.
   */
  @Override
  public final void addStages(ArrayList<TargetFinder> stages) {
    super.addStages(stages);
    stages.add(lockCollector);
    stages.add(deleteStep);
    stages.add(sourceStep);
    stages.add(targetStep);
    stages.add(dirStep);
    stages.add(ownerLock);

    stages.add(linkTask);
  }

  @Override
  public final ElementKey[] getDependencyKeys() {
    // These are only the link keys taken from a deleted source. They are empty when the target had
    // no linked files or the source was live.
    ElementKey[] locks = lockCollector.getLocks();
    log.debug("Deleting " + ArrayUtils.joinLimited(locks, 100));
    return locks;
  }

  @Override
  public final String getName() { return Messages.getString("Transaction.232"); }

  @Override
  protected final void applyTransition(LockSet locks)
   throws NamedKeyExceptionA, NamedKeyExceptionB, NamedKeyExceptionC, ElementException,
   ItemConflictException, GenericTransactionException {

    Element[] elements = locks.getEntries();

    // elements[0] is the start folder. If elements[1] is already a VersionedEntry, source and
    // destination folders coincide and the source sits at index 1. Otherwise elements[1] is the
    // destination folder and the source is at index 2.
    FileNode start = (FileNode) elements[0];
    int i = 1;
    FileNode end;
    if (elements[1] instanceof VersionedEntry) {
      end = start;
    } else {
      // did we change directory?
      end = (FileNode) elements[1];
      i++;
    }

    JournaledChildren fromRec = start.getRecordIfSet(locks);
    JournaledChildren toRec = end.getRecordIfSet(locks);

    VersionedEntry source = (VersionedEntry) elements[i];
    VersionedEntry target = (VersionedEntry) locks.getMeta(
     new KeyPair(key, lockCollector.getTargetFile()));

    // In a plain (non-business-group) folder moving within itself, removals and insertions both go
    // through sourceStep.
    if (!end.isBusinessGroup() && end == start) {
      targetStep = sourceStep;
    }

    lock.applyDeletesTo(dirStep);
    target.attach(end, toRec, ownerLock.getRevision(), locks);
    deleteStep.resolveOwner(key, locks).addChild(target, end, locks);

    // A deleted source is detached from its resolved owner and replaced into the destination under
    // its current name and version, then rekeyed to end.
    if (source.isDeleted()) {
      deleteStep.resolveOwner(key, locks).removeChild(source, locks, start.isDeleted());

      source.replace(targetStep, sourceStep, start, fromRec, end, toRec, source.getFileName(),
       version);
      source.setNodeKey(end);
    } else {
      FileName pre = source.getFileName();
      source.setName(version);

      ContentRef nRef = source.getCurrentRef();
      // No content (null or the EMPTY holder): only the name entry moves from start under pre to
      // end under version.
      if (nRef == null || nRef == EmptyNodeHolder.EMPTY) {
        targetStep.removeChild(start, fromRec, pre, source.getOwner());
        sourceStep.insertChildByPath(end, toRec, version, source.getOwner());

      } else {
        // The content stays in start as a new entry under the old name pre. It receives the
        // source's state, label, attributes, target links and chunks, then joins the lock set. The
        // source itself moves to end under version.
        ContentRecord rec = ContentRecord.createFor(nRef, false);
        // the content is carried over to a new entry in the source folder
        VersionedEntry copy = new VersionedEntry((EncryptedFolder) start, locks, pre,
         source.isPrimary(), ownerLock);
        currentKey = copy.getKeyPair();

        ContentRecord oldRec = ContentRecord.createFor(source.getPendingRef(), false);
        copy.copyStateFrom(source);
        ChildLink copyLink = copy.initialize(lock, getLoginName(), rootId, dirStep, rec, oldRec,
         source.getPayload());
        if (copyLink != null) { links.add(copyLink); }
        copy.setLabel(source.getLabel());
        copy.setAttributes(source.getAttributes());
        attachLinks(locks, copy, lockCollector.createTargetLinks(copy));
        copy.setChunks(source.copyChunks(), source.getTimestamp());

        targetStep.insertChildByName(start, fromRec, source.getOwner(), copy.getOwner());
        locks.addElement(copy);
        sourceStep.insertChildByPath(end, toRec, version, source.getOwner());
        source.setNodeKey(end);
      }
    }

    // Both branches must leave the source named version.
    assert source.getFileName()
     .equals(version);

    // Business-group folders track children in their journal, where the renamed source must not be
    // marked deleted; other folders must not list it in their slots.
    if (end.isBusinessGroup()) {
      Boolean yn = end.openJournal(locks)
       .isChildDeleted(source.getOwner(), end.computeHashPlain(source.getFileName()));
      assert yn != null && !yn;
    } else {
      assert !end.getSlots().contains(source.getOwner());
    }

    source.storeVersion(lock, ServerClock.now(), lockCollector.hasTargetLinks(), dirStep);
    // newKey, oldKey and options were set by lockCollector when it visited the target, so this
    // runs only after locking has completed.
    ChildLink link = source.initialize(this.lock, getLoginName(), rootId, dirStep, newKey, oldKey,
     options);
    if (link != null) {
      assert key.equals(source.getUser());
      links.add(link);
    }

    // Chunks and timestamp come from the target entry as captured by lockCollector, not from the
    // source.
    source.setChunks(lockCollector.chunks, lockCollector.lastModified);
    attachLinks(locks, source, lockCollector.createTargetLinks(source));
    source.removeVersions(lock, null, dirStep, false);
  }

  /**
   * Each blob joins the lock set and the entry's slots; an empty list changes nothing.
   */
  private static void attachLinks(LockSet locks, VersionedEntry source, List<BlobElement> links) {
    if (links.size() > 0) {
      for (BlobElement b : links) {
        locks.addElement(b);
        source.getSlots().addChild(b.getOwner());
      }
    }
  }

  @Override
  protected final ChangeSet getCompletionHook() {
    return lock;
  }

  @Override
  protected final synchronized void onCompleted(MetaTransactionResponse rsp,
   NotificationListener listener) {
    super.onCompleted(rsp, listener);
    // The older single-link field is posted instead of links when present; an empty links list
    // posts nothing.
    if (singleLink != null) {
      PostedLinkScheduler.schedulePost(session, key, singleLink);
    } else if (links != null && links.size() > 0) {
      PostedLinkScheduler.schedulePost(session, key,
       links.toArray(new ChildLink[links.size()]));
    }
  }

  @Override public final short getTypeId() {
    return 232;
  }

  /**
   * Reads a one-byte field count, then per field a length, an int id and the payload. Unknown ids
   * are kept as extras, and readExtraField checks the payload against its start position. The +1
   * counts the count byte.
   */
  @Override
  public final int readFields(final ByteBuffer buffer) {
    int size = super.readFields(buffer);
    final byte fields = buffer.get();
    for (int ix = 0; ix < fields; ix++) {
      int fieldLength = Serializer.readFieldLength(buffer);
      int fieldId = buffer.getInt();
      final int expected = buffer.position();
      switch (fieldId) {
        case 2118718495:
          int count = Serializer.readSize(buffer);
          links = new ArrayList<>(count);
          for (int i = 0; i < count; i++) {
            ChildLink link = ChildLink.read(buffer);
            links.add(link);
          }
          break;
        case 3496543:
          lock = (ChangeSet) deserialize(buffer);
          break;
        case 2008008404:
          singleLink = ChildLink.read(buffer);
          break;
        default:
          addExtraField(buffer, fieldLength, fieldId, size);
      }
      readExtraField(buffer, expected, fieldLength, fieldId);
    }
    return size + 1;
  }

  /**
   * Reserves the count position, then writes each non-null field behind a header placeholder whose
   * length is patched after the payload. writeFieldGroup fills in the final count, which ranges
   * from 0 to 3.
   */
  @Override
  public final int writeFields(final ByteBuffer buffer) {
    int size = super.writeFields(buffer);
    byte fieldCount = 0;

    int countPosition = writeLengthPlaceholder(buffer);
    if (singleLink != null) {
      fieldCount++;
      int fieldStart = writeHeaderPlaceholder(buffer, 2008008404);
      singleLink.write(buffer);
      patchLength(buffer, fieldStart);
    }
    if (links != null) {
      fieldCount++;
      int fieldStart = writeHeaderPlaceholder(buffer, 2118718495);
      // Counts down per written link so the assertion confirms the written size matched the
      // entries actually written.
      int remaining = links.size();
      Serializer.writeSize(remaining, buffer);
      for (ChildLink l : links) {
        l.write(buffer);
        remaining--;
      }
      assert remaining == 0;
      patchLength(buffer, fieldStart);
    }
    if (lock != null) {
      fieldCount++;
      int fieldStart = writeHeaderPlaceholder(buffer, 3496543);
      lock.toBytes(buffer);
      patchLength(buffer, fieldStart);
    }

    writeFieldGroup(buffer, fieldCount, countPosition, size);
    return size + 1;
  }

}
