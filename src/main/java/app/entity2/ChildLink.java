/*
 * Holds one child link: a node key, the owning item key, a file name and one or two content
 * handles taken from a VersionedEntry's current and pending refs. A link is built from a snapshot
 * or read from a ByteBuffer, and withScope renames it into a new link sharing the same handles.
 * registerIn adds its content to a ChangeSet under a parent key, and write stores it behind a
 * version byte that decides which optional parts follow. The snapshot path calls releaseHandles
 * before returning, clearing inline data on the handles the link holds.
 */
package app.entity2;

import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import app.access.KeyPair;
import app.upload3.BlobRecord;
import message2.ChangeSet;
import store.content.Content;
import store.content.InlineContent;
import store.content.ReferenceContent;
import java.nio.ByteBuffer;
import app.security.SymmetricKey;

public class ChildLink {

   private ElementKey nodeKey;
   private ElementKey itemKey;
   private FileName scope;
   private ContentRef primaryHandle, secondaryHandle;

   public ChildLink(final VersionedEntry snapshot) {
      this(snapshot, snapshot.getCurrentRef(), snapshot.getPendingRef());
   }

   /**
    * Works on the copy() of each ref and then clears their inline data. When the primary content
    * is a reference, the assertion checks that the key pair parsed from its tag index equals the
    * node's key pair.
    */
   private ChildLink(final VersionedEntry node, final ContentRef primaryHandle, final ContentRef pendingHandle) {
      nodeKey = node.keyForType((byte) 19);
      this.itemKey = node.getOwner();
      this.scope = node.getName();
      this.primaryHandle = primaryHandle.copy();
      this.secondaryHandle = pendingHandle != null ? pendingHandle.copy() : null;
      releaseHandles();
      assert this.primaryHandle != null;
      final Content dataBlob = this.primaryHandle.getContent();
      final KeyPair ownerIds = node.getKeyPair();
      if (dataBlob instanceof ReferenceContent) {
         final KeyPair check = BlobRecord.parseHeader(((ReferenceContent) dataBlob).toPair().getTag().getIndex());
         assert check.equals(ownerIds) : ownerIds + ", " + check;
      }
   }

   private ChildLink(final ByteBuffer buf) {
      // Versions 1 to 4 are accepted. Versions 1 and 2 hold a symmetric key that is read only to
      // advance the buffer, and versions 2 and 4 add a secondary handle. A version 3 record
      // therefore holds just the two keys, the name and the primary handle.
      final int ver = buf.get(); assert ver > 0 && ver <= 4;
      nodeKey = ElementKey.read(buf);
      itemKey = ElementKey.read(buf);
      scope = FileName.fromBuffer(buf);
      if (ver <= 2) {
         SymmetricKey.deserialize(buf);
      }
      primaryHandle = ContentRef.read(buf);
      if (ver == 2 || ver == 4) {
         secondaryHandle = ContentRef.read(buf);
      }
   }

   private ChildLink(final ElementKey nodeKey, final ElementKey itemKey, final FileName scope, final ContentRef primaryHandle, final ContentRef secondaryHandle) {
      this.nodeKey = nodeKey;
      this.itemKey = itemKey;
      this.scope = scope;
      this.primaryHandle = primaryHandle;
      this.secondaryHandle = secondaryHandle;
   }

   public final void releaseHandles() {
      if (primaryHandle.getContent() instanceof InlineContent) {
         ((InlineContent) primaryHandle.getContent()).clearData();
      }
      if (secondaryHandle != null && secondaryHandle.getContent() instanceof InlineContent) {
         ((InlineContent) secondaryHandle.getContent()).clearData();
      }
   }

   /**
    * Same keys and same handle objects; only the name differs.
    */
   public final ChildLink withScope(final FileName newScope) {
      return new ChildLink(nodeKey, itemKey, newScope, primaryHandle, secondaryHandle);
   }

   public final ElementKey getNodeKey() {
      return nodeKey;
   }

   public final ElementKey getItemKey() {
      return itemKey;
   }

   /**
    * Both handles are added under the same pair of parentKey and itemKey.
    */
   public final void registerIn(final ChangeSet changeSet, final ElementKey parentKey) {
      changeSet.addContent(primaryHandle.getContent(), new KeyPair(parentKey, itemKey));
      if (secondaryHandle != null) {
         changeSet.addContent(secondaryHandle.getContent(), new KeyPair(parentKey, itemKey));
      }
   }

   public final FileName getScope() {
      return scope;
   }

   public final ElementMetadata toPath(final ElementKey originKey, final ElementKey targetKey) {
      return new ElementMetadata(nodeKey, scope, originKey, targetKey, itemKey);
   }

   public static ChildLink read(final ByteBuffer buf) {
      return new ChildLink(buf);
   }

   public final void write(final ByteBuffer buf) {
      // version 4 carries a second handle, version 3 does not
      if (secondaryHandle != null) buf.put((byte) 4);
      else buf.put((byte) 3);
      nodeKey.write(buf);
      itemKey.write(buf);
      scope.toBytes(buf);
      primaryHandle.write(buf);
      if (secondaryHandle != null) secondaryHandle.write(buf);
   }
}
