/*
 * Models a group that reports itself full at 100 child links under an origin key, kept in an array
 * that stays null until links are read or added. Links arrive through addEntry or readFields, are
 * looked up by item key, node key or name, and are replaced or renamed in place. They leave
 * through splitEntries, or through applyLinkUpdates, which moves matching links into a per-origin
 * map and registers their content in a ChangeSet. fetchRecord clears inline handle data on every
 * remaining link. readFields and computeLength store the owner key, change count, origin key and
 * link array as tagged fields.
 */
package app.entity2;

import errors.ElementException;
import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import sys.ArrayUtils;
import message2.ChangeSet;
import codec.ServerClock;
import app.codec2.Serializer;
import app.conflict.ItemConflictException;
import errors.MultipleElementException;
import errors.NoMatchFoundException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class PostGroup extends EncryptedFolder {

   private ElementKey originKey;

   private ChildLink[] entries;

   private int changeCount;

   private ElementKey ownerKey;

   @Override
   public final EncryptedFolder copyWithCache() {
      final PostGroup clone = (PostGroup) super.copyWithCache();
      // Array clone is shallow: the copy gets its own array but shares the ChildLink objects.
      clone.entries = this.entries == null ? null : this.entries.clone();
      return clone;
   }

   /**
    * The origin key is required here, and the group starts with an empty link array rather than
    * null.
    */
   public PostGroup(final PostGroup details, final FileName scope, final ElementKey originKey) throws ItemConflictException {
      super(details.keyForType((byte) 25), details, scope, ServerClock.currentTime(), false);
      this.originKey = originKey;
      this.entries = new ChildLink[0];
      assert this.originKey != null;
   }

   /**
    * Leaves originKey and entries unset, so isDetached returns true for such a group.
    */
   public PostGroup(final SecureElement user, final FileName scope) throws ItemConflictException {
      super(user.keyForType((byte) 25), user, scope, ServerClock.currentTime(), false);
   }

   // a group holds at most 100 entries
   public final boolean isFull() {
      return getEntries().length >= 100;
   }

   public final void fetchRecord() {
      final ChildLink[] rObjects = getEntries();
      for (final ChildLink e : rObjects)
         e.releaseHandles();
   }

   /**
    * @return Number of additional links that may be added.
    */
   public final int freeSlots() {
      return 100 - getEntries().length;
   }

   public final void setOwnerKey(final ElementKey owner) {
      this.ownerKey = owner;
      // changeCount rises by one on each owner assignment and is stored alongside the owner key.
      changeCount += 1;
   }

   public final int getChangeCount() {
      return changeCount;
   }

   public final ElementKey getOwnerKey() {
      return this.ownerKey;
   }

   @Override
   public final AccessLevel getAccessLevel() throws ElementException {
      final AccessLevel a = super.getAccessLevel();
      // An OWNER level from the parent implementation is reported as GROUP_POSTS; any other level
      // passes through unchanged.
      return a == AccessLevel.OWNER ? AccessLevel.GROUP_POSTS : a;
   }

   @Override
   public final byte[] getChildTypes() {
      return new byte[] { 25 };
   }

   public final ElementKey findChildByKey(final ElementKey originKey) throws NoMatchFoundException {
      try {
         // Walks the type 25 children found in this node's slots and returns the key of the first
         // one whose origin key matches. Several matching elements during collection, or none at
         // all, end in NoMatchFoundException.
         final Iterator iterator = getSlots().collect(getMetaProvider(), this, getUser(), getChildTypes()).iterator();
         while (iterator.hasNext()) {
            final PostGroup group = (PostGroup) iterator.next();
            if (group.originKey.equals(originKey)) return group.elementKey;
         }
      } catch (final MultipleElementException e) {
         throw new NoMatchFoundException(e, FileName.NOT_FOUND);
      }
      throw new NoMatchFoundException(FileName.NOT_FOUND);
   }

   public final ChildLink[] splitEntries(final int maxrem) {
      // Takes the first maxrem links and keeps the rest. With 5 links and maxrem 2, links 0 and 1
      // are returned and links 2 to 4 remain. When maxrem is at least the count, every link is
      // returned and entries becomes null; a negative maxrem returns an empty array and changes
      // nothing.
      if (maxrem < 0) return new ChildLink[0];
      final ChildLink[] arr = getEntries();
      if (arr.length <= maxrem) {
         entries = null;
         return arr;
      }

      final ChildLink[] taken = new ChildLink[maxrem], kept = new ChildLink[arr.length - maxrem];

      System.arraycopy(arr, 0, taken, 0, taken.length);
      System.arraycopy(arr, maxrem, kept, 0, kept.length);

      entries = kept;

      return taken;
   }

   /**
    * Swaps in the replacement for the first link with the same item key and reports whether one
    * was found.
    */
   public final boolean replaceEntry(final ChildLink replacement) {
      if (entries == null) return false;

      ChildLink entry;
      for (int i = 0; i < entries.length; i++) {
         entry = entries[i];
         if (entry.getItemKey().equals(replacement.getItemKey())) {
            entries[i] = replacement;
            return true;
         }
      }

      return false;
   }

   @Override
   public final void renameLink(final ElementMetadata link, final FileName newScope) {
      if (entries == null) return;
      // Unlike replaceEntry, every link pointing at the node is renamed, not just the first.
      for (int i = 0; i < entries.length; ++i) {
         if (entries[i].getNodeKey().equals(link.getSecondaryKey())) {
            entries[i] = entries[i].withScope(newScope);
         }
      }
   }

   public final boolean isDetached() {
      return originKey == null;
   }

   public final ElementKey getOriginKey() {
      return originKey;
   }

   @Override
   public final ElementKey findNodeId(final FileName name) {
      // Names held by the links are checked before the parent lookup.
      final ChildLink[] arr = getEntries();
      for (final ChildLink e : arr) {
         if (e.getScope().equals(name)) return e.getNodeKey();
      }
      return super.findNodeId(name);
   }

   public final void addEntry(final ChildLink entry) {
      final ChildLink[] base = getEntries();
      // Builds a new array one longer than before; the 100-link limit reported by isFull is not
      // consulted here.
      entries = ArrayUtils.appendElement(base, entry, new ChildLink[base.length + 1]);
   }

   public final ChildLink[] getEntries() {
      return entries == null ? new ChildLink[0] : entries;
   }

   @Override
   public final void applyLinkUpdates(final ElementMetadata[] updates, final HashMap<ElementKey, ArrayList<ChildLink>> modifiedPreGroups,
         final ChangeSet changeSet) {
      super.applyLinkUpdates(updates, modifiedPreGroups, changeSet);
      // After the parent implementation runs, each update's secondary key is matched against the
      // links. The first match is appended to the list under originKey in modifiedPreGroups, its
      // content is registered under originKey, and it is removed from entries. links is re-read
      // for every update, so earlier removals are seen.
      if (updates != null && this.entries != null) {
         for (final ElementMetadata moved : updates) {
            final ElementKey nodeKey = moved.getSecondaryKey();
            final ChildLink[] links = this.getEntries();
            // link moved away
            for (int i = 0; i < links.length; i++) {
               if (links[i].getNodeKey().equals(nodeKey)) {
                  // remove from entries and record it under the origin key
                  ArrayList<ChildLink> list = modifiedPreGroups.get(originKey);
                  if (list == null) {
                     list = new ArrayList<ChildLink>();
                     modifiedPreGroups.put(originKey, list);
                  }
                  list.add(links[i]);
                  links[i].registerIn(changeSet, originKey);
                  this.entries = ArrayUtils.removeAt(links, i, new ChildLink[links.length - 1]);
                  break;
               }
            }
         }
      }
      // Runs even when no update matched, clearing inline data on the links that remain.
      this.fetchRecord();
   }

   public final ElementMetadata findPathByKey(final ElementKey N) {
      final ChildLink[] links = getEntries();
      for (int i = 0; i < links.length; i++) {
         // The path runs from the current user to this group's origin key; the method returns null
         // when no link carries item key N.
         if (links[i].getItemKey().equals(N)) return links[i].toPath(getUser(), this.originKey);
      }
      return null;
   }

   @Override
   public final boolean isTrashed() {
      return false;
   }

   @Override
   public final short getTypeId() {
      return 25;
   }

   public PostGroup() {}

   @Override
   public final int readFields(final ByteBuffer buf) {
      final int offset = super.readFields(buf);
      // Each field is a type, an int property id and its data. Ids not handled here are kept
      // through addExtraField, and finishField receives each field's start position.
      final byte fieldCount = buf.get(); for (int i = 0; i < fieldCount; ++i) {
         final int dataType = Serializer.readFieldType(buf);
         final int propertyKey = buf.getInt();
         final int startPos = buf.position();
         // property ids of the stored fields
         switch (propertyKey) {

            case 376279381: this.ownerKey = ElementKey.read(buf); break;

            case 1416381694: this.changeCount = Serializer.readInt(buf); break;

            case 506342240: this.originKey = ElementKey.read(buf); break;

            // The link array is a count followed by that many serialized links, so reading
            // replaces any existing entries.
            case -65711430: final int count = Serializer.readCount(buf);
               entries = new ChildLink[count];
               for (int j = 0; j < count; ++j) {
                  final ChildLink link = ChildLink.read(buf);
                  this.entries[j] = link;
               } break;

            default: this.addExtraField(buf, dataType, propertyKey, offset); }
         finishField(buf, startPos, dataType, propertyKey);
      }
      return offset + 1;
   }

   /**
    * Each field is written to data behind a header placeholder that patchLength fills in
    * afterwards. type1 counts them and becomes the field count readFields reads. changeCount is
    * always written, the others only when non-null.
    */
   @Override
   public final int computeLength(final ByteBuffer buf, final ByteBuffer data) {
      final int offset = super.computeLength(buf, data);
      final int start1 = writeLengthPlaceholder(buf), start2 = writeLengthPlaceholder(data);
      byte type1 = 0;

      if (ownerKey != null) {
         ++type1; final int mark = writeHeaderPlaceholder(data, 376279381);
         ownerKey.write(data); patchLength(data, mark);
      }
      {
         ++type1; final int mark = writeHeaderPlaceholder(data, 1416381694);
         Serializer.writeInt(changeCount, data); patchLength(data, mark);
      }
      if (originKey != null) {
         ++type1; final int mark = writeHeaderPlaceholder(data, 506342240);
         originKey.write(data); patchLength(data, mark);
      }
      if (entries != null) {
         ++type1; final int mark = writeHeaderPlaceholder(data, -65711430);
         Serializer.writeCount(entries.length, data); final ChildLink[] arr = this.entries; for (final ChildLink e : arr) {
            e.write(data);
         }
         patchLength(data, mark);
      }
      // This class writes its fields into data, so buf gets an extra-field group with a count of
      // zero.
      writeExtraFields(buf, (byte) 0, start1, offset);
      writeFieldGroup(data, type1, start2, offset);
      return offset + 1;
   }
}
