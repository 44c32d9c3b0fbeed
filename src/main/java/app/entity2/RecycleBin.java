/*
 * Tracks deleted elements under a child named Trash. They are kept in a journaled child record
 * loaded through a MetaProvider when isBusinessGroup holds, and in a ByteTree deletion index
 * otherwise, and nearly every child operation branches on that choice. addChild and removeChild
 * insert or remove entries and their descendants while adjusting two counters: a deleted-child
 * count that fetchRecord adds to the strict child count, and a byte total. purgeItem and purgeOne
 * lower those counters, then reconcileCounts forces them to zero when no children remain. The
 * counters and the index are stored as tagged fields.
 */
package app.entity2;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import codec.ServerClock;
import app.codec2.Serializer;
import app.conflict.ItemConflictException;
import app.conflict.ItemRejectedException;
import errors.DuplicateKeyException;
import errors.ElementException;
import errors.MissingKeyException;
import errors.NoMatchFoundException;
import flags.Flags;
import java.nio.ByteBuffer;
import java.util.Collection;
import app.journal.JournaledChildren;
import app.meta.api.MetaProvider;
import protocol.IllegalOperationException;
import protocol.InvalidFileNameException;
import app.transaction.LockSet;
import tree.ByteTree;
import tree.KeyFilter;
import errors.NamedKeyExceptionA;
import errors.NamedKeyExceptionC;
import lombok.SneakyThrows;

public class RecycleBin extends EncryptedFolder {

   public static final FileName trashScope = FileName.trusted("Trash");

   private long deletedChildCount;

   /**
    * Number of bytes held in the trash can.
    */
   private long deletedBytes;

   @Deprecated
   private ByteTree deletionIndex;

   @Override
   public final EncryptedFolder copyWithCache() {
      final RecycleBin clone = (RecycleBin) super.copyWithCache();
      // The clone gets the result of ByteTree.copy rather than the same index reference.
      clone.deletionIndex = this.deletionIndex == null ? null : this.deletionIndex.copy();
      return clone;
   }

   public RecycleBin(final LockSet lockSet, final EncryptedFolder parent) throws ItemConflictException, ElementException {
      super(parent.keyForType((byte) 27), parent, trashScope, ServerClock.currentTime(), false);
      this.deletedBytes = 0L;
      // With the flag, a journaled record is created, this bin's own key is removed from it, the
      // record becomes the pending node and it joins the lock set. Without the flag, a fresh
      // ByteTree index is used instead.
      if (Flags.enabledByDefault) {
         final JournaledChildren entries = new JournaledChildren(this);
         this.removeFromJournal(entries, elementKey);
         // the bin keeps its children in that record, as a new folder does (FileNode.createChild)
         setPending(entries.elementKey, entries.key);
         lockSet.addElement(entries);
      } else {
         this.deletionIndex = new ByteTree();
      }
   }

   @Override
   public final byte[] getChildTypes() {
      return new byte[0];
   }

   @Override
   public final BaseEntry findChild(final KeyFilter literalSearch) throws NoMatchFoundException, InterruptedException {
      return super.findChild(literalSearch);
   }

   private void removeFromJournal(final JournaledChildren entries, final ElementKey key) throws MissingKeyException, ElementException {
      // Removal uses the id childIdOf derives from the key, the same id that insertChild receives
      // in the journaled branches.
      final long index = childIdOf(key);
      entries.removeChildSafely(key, index);
   }

   /**
    * @param sync Whether to load the metadata synchronously.
    */
   @Override
   final int countMatchingRec(final boolean strict, MetaProvider provider, final boolean sync) throws ElementException,
         InterruptedException {
      final int childCount;
      // For the journaled record, a non-strict call returns 0 without loading anything. A strict
      // call loads the record through requestMetaSync or getMeta, depending on sync. The ByteTree
      // branch ignores both strict and sync.
      if (isBusinessGroup()) {
         if (provider == null) {
            provider = getMetaProvider();
            assert provider != null;
         }
         childCount = !strict ? 0 : sync ? ((JournaledChildren) provider.requestMetaSync(this, new KeyPair(getUser(), getPendingNode()), true)).getChildCount()
               : ((JournaledChildren) provider.getMeta(new KeyPair(getUser(), getPendingNode()))).getChildCount();
      } else {
         childCount = deletionIndex.childList().size();
      }
      return childCount;
   }

   @Override
   public final int countMatching(final boolean strict, final MetaProvider provider) throws ElementException {
      try {
         return countMatchingRec(strict, provider, false);
      } catch (final InterruptedException e) {
         // countMatching declares no InterruptedException, so an interruption is rethrown
         // unchecked.
         throw new RuntimeException(e);
      }
   }

   @Override
   public final ByteTree getLinkStore() {
      return deletionIndex;
   }

   @Override
   public final int countChildren(final boolean strict) throws ElementException, InterruptedException {
      return countMatchingRec(strict, this.getMetaProvider(), true);
   }

   @Override
   public final Collection<ElementKey> listChildrenAll(final boolean strict, final byte... codeSet) throws ElementException,
         InterruptedException {
      return fetchChildren(strict, codeSet);
   }

   @Override
   public final Collection<ElementKey> collectChildren(final boolean strict, final MetaProvider provider, final byte... codeSet) throws ElementException {
      return isBusinessGroup() ? super.collectChildren(strict, provider, codeSet)
            : deletionIndex.childListWithFilter(null, true, ElementKey.orEmptyBytes(codeSet));
   }

   @Override
   public final Collection<ElementKey> fetchChildren(final boolean strict, final byte... codeSet) throws ElementException,
         InterruptedException {
      return isBusinessGroup() ? super.fetchChildren(strict, codeSet)
            : deletionIndex.childListWithFilter(null, true, ElementKey.orEmptyBytes(codeSet));
   }

   @Override
   public final void addChildren(final MetaProvider provider, final ElementKey... detachedElements) {
      // Children enter only through addChild, which also maintains the counters; the bulk form is
      // rejected.
      throw new IllegalOperationException();
   }

   /**
    * Lombok's SneakyThrows lets NamedKeyExceptionA escape without being declared.
    */
   @SneakyThrows(NamedKeyExceptionA.class)
   public final void addChild(final BaseEntry node, final FileNode fileRecord, final MetaProvider provider) throws DuplicateKeyException,
         ElementException {
      // A record already marked deleted only raises the counter. Otherwise the node goes into the
      // record or index, and for a FileNode its descendants are gathered. In the journaled case
      // they are removed from the record and all counted; in the ByteTree case only those present
      // in the index are counted. A folder with 4 descendants, 3 of them in the index, raises
      // deletedChildCount by 3.
      if (fileRecord.isDeleted()) {
         this.deletedChildCount += 1;
      } else {
         if (isBusinessGroup()) {
            final JournaledChildren entries = loadRecord(provider);
            entries.insertChild(node.elementKey, childIdOf(node.elementKey));
         } else {
            deletionIndex.insertChild(node.elementKey, 0);
         }

         if (node instanceof FileNode) {
            final Collection<ElementKey> xobjectIds;
            if (!((FileNode) node).isBusinessGroup()) {
               xobjectIds = node.getSlots().childListFiltered(true, CodeSets.descendants);
               for (final ElementKey id : xobjectIds) {
                  assert node.getSlots().contains(id);
               }
            } else {
               xobjectIds = ((FileNode) node).loadRecord(provider).childKeys(true, CodeSets.descendants, provider);
            }
            final int count;
            if (this.isBusinessGroup()) {
               count = xobjectIds.size();
               final JournaledChildren entries = this.loadRecord(provider);
               for (final ElementKey k : xobjectIds) {
                  try {
                     // A descendant missing from the record is logged and skipped, so the rest are
                     // still removed.
                     removeFromJournal(entries, k);
                  } catch (final MissingKeyException e) {
                     logger.error("", e);
                  }
               }
            } else {
               count = deletionIndex.countPresent(xobjectIds.toArray(new ElementKey[xobjectIds.size()]));
            }
            this.deletedChildCount = count + deletedChildCount;
         }
      }
      if (node instanceof VersionedEntry) {
         // deletedBytes grows by the node's getTimestamp value, the same value that removeChild
         // subtracts.
         this.deletedBytes += ((VersionedEntry) node).getTimestamp();
      }
   }

   /**
    * Removes a deleted element and all of its children from the trash list.
    * 
    * @param node A child record entry.
    * @param restoreKey Marks an item being removed from this tree due to its restoration.
    */
   @SneakyThrows(NamedKeyExceptionA.class)
   public final void removeChild(final BaseEntry node, final MetaProvider provider, final boolean restoreKey) throws DuplicateKeyException,
         ElementException {
      assert !restoreKey || node instanceof VersionedEntry;
      try {
         if (this.isBusinessGroup()) {
            final JournaledChildren entries = this.loadRecord(provider);
            if (restoreKey) {
               this.deletedChildCount -= 1;
            } else {
               removeFromJournal(entries, node.elementKey);
            }
         } else {
            // A result of 0 leads to decrementing deletedChildCount, and the assertion allows that
            // only during a restore.
            final int r = deletionIndex.removeChild(node.elementKey);
            if (r == 0) {
               assert restoreKey : "restore should always start at root of deletions";
               this.deletedChildCount -= 1;
            }
         }
      } catch (final MissingKeyException e) {
         logger.error("", e);
      }
      if (node instanceof VersionedEntry) {
         this.deletedBytes -= ((VersionedEntry) node).getTimestamp();
         // Clamped at zero, so repeated or mismatched subtractions cannot leave a negative total.
         if (this.deletedBytes < 0) deletedBytes = 0;
      } else {
         // A node that is not a VersionedEntry is treated as a FileNode, and its descendants go
         // back into the record or index. In the ByteTree case the counter drops once per key for
         // which insertChild returns true; in the journaled case it drops by the full descendant
         // count.
         final Collection<ElementKey> xobjectIds;
         if (((FileNode) node).isBusinessGroup()) {
            xobjectIds = ((FileNode) node).loadRecord(provider).childKeys(true, CodeSets.descendants, provider);
         } else {
            xobjectIds = node.getSlots().childListByKeys(CodeSets.descendants);
         }

         if (this.isBusinessGroup()) {
            final JournaledChildren entries = this.loadRecord(provider);
            for (final ElementKey k : xobjectIds) {
               entries.insertChild(k, childIdOf(k));
            }
            this.deletedChildCount -= xobjectIds.size();
         } else {
            for (final ElementKey k : xobjectIds) {
               if (deletionIndex.insertChild(k, 0)) {
                  this.deletedChildCount -= 1;
               }
            }
         }
      }
   }

   private long childIdOf(final ElementKey key) {
      try {
         // The key's string form is wrapped as a FileName and hashed; a name that FileName rejects
         // becomes an unchecked exception.
         return super.computeHashPlain(new FileName(key.toKeyString()));
      } catch (final InvalidFileNameException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Completes the removal of a deleted element.
    * 
    * @param nodeKey Key of the deleted node.
    * @param size Space occupied by content records.
    * @throws ItemRejectedException Key is not found in the trash directory.
    */
   public final void purgeItem(final ElementKey nodeKey, final long size, final MetaProvider provider) throws MissingKeyException, ElementException, ItemRejectedException {
      // ensure item was previously trashed
      if (isBusinessGroup()) {
         // In the journaled case the key is removed from the record. In the ByteTree case it is
         // only checked to be present exactly once, and otherwise ItemRejectedException is thrown.
         removeFromJournal(loadRecord(provider), nodeKey);
      } else {
         if (deletionIndex.countPresent(new ElementKey[] { nodeKey }) != 1) throw new ItemRejectedException(nodeKey);
      }
      deletedBytes -= size;
      reconcileCounts(provider);
   }

   /**
    * Drops one deleted child and its size without touching the record or index.
    */
   public final void purgeOne(final long size, final MetaProvider provider) throws ElementException {
      deletedChildCount -= 1;
      deletedBytes -= size;
      reconcileCounts(provider);
   }

   private void reconcileCounts(final MetaProvider provider) throws ElementException {
      final int count = this.countMatching(true, provider);
      // Only when a strict count finds no children are the counters forced to zero, each with a
      // warning. A count of 0 with deletedChildCount 2 and deletedBytes 500 resets both.
      if (count == 0 && deletedChildCount != 0) {
         deletedChildCount = 0;
         logger.warn("Number of deleted-children in recycle-bin was wrong and needed to be reset.");
      }
      if (count == 0 && deletedBytes != 0) {
         logger.warn("Number of bytes in recycle-bin was wrong and needed to be reset.");
         deletedBytes = 0;
      }
   }

   /**
    * @return Number of bytes held in the trash can.
    */
   public final long getDeletedBytes() {
      return deletedBytes;
   }

   public final long fetchRecord() throws ElementException, InterruptedException {
      // Children counted strictly and synchronously, plus deletedChildCount.
      return countChildren(true) + this.deletedChildCount;
   }

   @Override
   public final boolean isTrashed() {
      return super.isTrashed();
   }

   @Override
   public final short getTypeId() {
      return 27;
   }

   public RecycleBin() {}

   @Override
   public final int readFields(final ByteBuffer buf) {
      final int offset = super.readFields(buf);
      // Fields are read as a type, an int property id and data; unknown ids go to addExtraField.
      final byte fieldCount = buf.get(); for (int i = 0; i < fieldCount; ++i) {
         final int dataType = Serializer.readFieldType(buf);
         final int propertyKey = buf.getInt();
         final int startPos = buf.position();
         // property ids of the stored fields
         switch (propertyKey) {

            case 145606968: this.deletedChildCount = Serializer.readLong(buf); break;

            case 819712890: this.deletionIndex = ByteTree.read(buf); break;

            case -1118187590: this.deletedBytes = Serializer.readLong(buf); break;

            default: this.addExtraField(buf, dataType, propertyKey, offset); }
         finishField(buf, startPos, dataType, propertyKey);
      }
      return offset + 1;
   }

   @Override
   public final int computeLength(final ByteBuffer buf, final ByteBuffer data) {
      final int offset = super.computeLength(buf, data);
      final int start1 = writeLengthPlaceholder(buf), start2 = writeLengthPlaceholder(data);
      byte type1 = 0;

      {
         // deletedChildCount and deletedBytes are always written; the index is written only when
         // present.
         ++type1; final int mark = writeHeaderPlaceholder(buf, 145606968);
         Serializer.writeLong(deletedChildCount, buf); patchLength(buf, mark);
      }
      if (deletionIndex != null) {
         ++type1; final int mark = writeHeaderPlaceholder(buf, 819712890);
         deletionIndex.write(buf); patchLength(buf, mark);
      }
      {
         ++type1; final int mark = writeHeaderPlaceholder(buf, -1118187590);
         Serializer.writeLong(deletedBytes, buf); patchLength(buf, mark);
      }
      // Unlike PostGroup, these fields go into buf and data receives a group with a count of zero.
      writeExtraFields(buf, type1, start1, offset);
      writeFieldGroup(data, (byte) 0, start2, offset);
      return offset + 1;
   }
}
