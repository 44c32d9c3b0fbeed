/*
 * One page in a chain of pages, holding an array of AuthKey entries and the keys of its previous
 * and next pages. Each entry holds a member id encoded under the chain key from BTreeHeader.
 * reencodeEntries and collectValues decode entries with a key they are given. insertEntry creates
 * a ValueLeaf for a holder and appends an entry for it, while addEntry and removeEntry update the
 * header's counts. Decryption ignores any key passed in and always uses the fixed typeId key.
 * Entries and both links are serialized as tagged fields.
 */
package app.group;

import events2.ElementEvent;
import app.access.ElementKey;
import app.access.KeyPair;
import app.codec2.Formats;
import app.codec2.Serializer;
import errors.ConnectionError;
import errors.ElementException;
import app.entity.Element;
import app.entity2.SecureElement;
import events2.ElementListener;
import app.meta.api.MetaProvider;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.transaction.LockSet;
import protocol.BaseRuntimeException;
import sync.VersionedElement;
import sys.ArrayUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class EntryPage extends Element {
  /**
   * Fixed key parsed from constant bytes when the class loads. It is given to the Element
   * constructor here and in ValueLeaf, and both classes decrypt with it.
   */
  public static final SymmetricKey typeId = SymmetricKey.deserialize(
          ByteBuffer.wrap(Formats.hexToBytes("0200A40B048836ECDD5F0DBECDD6238D3CC1")));
  private ElementKey prevPage;
  private ElementKey nextPage;
  private AuthKey[]  entries;
  /**
   * Counts collectValues failures for this instance only. It is neither read nor written by
   * serialization.
   */
  private int logCount;

  @Override
  public final VersionedElement copy() {
    // The array is cloned because reencodeEntries and addEntry replace slots or the array itself.
    // The AuthKey objects are still shared.
    EntryPage copy = (EntryPage) super.copy();
    copy.entries = entries.clone();
    return copy;
  }

  /**
   * Type 67 matches getTypeId. The empty array and null prevPage make a new page the first page
   * and not full.
   */
  public EntryPage(GroupElement group) {
    super(group, typeId, (byte) 67);
    entries = new AuthKey[0];
  }

  /**
   * Setting prevPage makes isFirstPage false; the forward link is set by the caller through
   * setNextPage.
   */
  public EntryPage(GroupElement group, ElementKey priorPage) {
    this(group);
    prevPage = priorPage;
  }

  public EntryPage() {
  }

  /**
   * Replaces each slot in place with an entry re-encoded under newKey. A CryptoException stops the
   * loop and is rethrown unchecked, leaving earlier slots on the new key and later ones on the old
   * key.
   */
  public final void reencodeEntries(SymmetricKey oldKey, SymmetricKey newKey) {
    try {
      for (int i = 0; i < entries.length; i++) {
        AuthKey entry = entries[i];
        ElementKey member = entry.recoverMemberId(oldKey);
        entries[i] = new AuthKey(entry, member, newKey);
      }
    } catch (CryptoException e) {
      throw new BaseRuntimeException(e);
    }
  }

  @Override
  public final ElementKey getNodeKey() {
    return getUser();
  }

  public final ElementKey getPrevPage() {
    return prevPage;
  }

  public final ElementKey getNextPage() {
    return nextPage;
  }


  public final boolean isFirstPage() {
    return (prevPage == null);
  }

  /**
   * Capacity checked by BTreeHeader.splitIfFull before an insert; nothing here stops more than 500
   * entries being added.
   */
  public final boolean isFull() {
    return entries.length >= 500;
  }

  @Override
  public final void decryptWithKey(SymmetricKey unusedKey) {
    try {
      super.decryptWithKey(typeId);
    } catch (ConnectionError e) {
      throw new BaseRuntimeException(e);
    }
  }

  @Override
  public final void decryptWithProvider(MetaProvider provider) {
    decryptWithKey(null);
  }

  /**
   * The listener is notified at once, after decryption, rather than when an event later arrives.
   */
  @Override
  public final void addListener(ElementListener listener) {
    decryptWithKey(null);
    listener.elementArrived(this);
  }

  /**
   * Returns null when the session cannot find the element for this page's user.
   */
  @Override
  public final ElementEvent getDefaultHandler() {
    ElementEvent handler = null;
    try {
      handler = new ElementEvent(getSessionContext().getMeta(new KeyPair(getUser())), this, app.access.ElementEvent.GENERAL);
    } catch (ElementException ignored) {
    }
    return handler;
  }

  public final void setNextPage(ElementKey nextPage) {
    this.nextPage = nextPage;
  }

  public final AuthKey[] getEntries() {
    return entries;
  }

  /**
   * Decodes at most limit entries from the start of the array. Entries that fail are skipped, so
   * with limit 10, four entries and one failure the result holds 3 keys. The counter logs the 1st,
   * 101st, 201st and later failures at warn level.
   */
  public final ArrayList<ElementKey> collectValues(SymmetricKey mapKey, int limit) {
    int c = Math.min(limit, entries.length);
    ArrayList<ElementKey> pages = new ArrayList<ElementKey>();
    for (int i = 0; i < c; i++) {
      try {
        AuthKey authKey = entries[i];
        ElementKey entry = authKey.recoverMemberId(mapKey);
        pages.add(entry);
      } catch (Throwable e) {
        String msg = "Keys: " + mapKey + ", " + entries[i].getMemberId() + ", " + getUser() + ", " + getOwner();
        // only every 100th failure is logged at the higher level
        if (this.logCount++ % 100 == 0) {
          logger.warn(msg, e);
        } else {
          logger.debug(msg, e);
        }
      }
    }
    return pages;

  }

  /**
   * Creates a leaf under this page, registers it in the lock set and appends an entry that encodes
   * the leaf's owner under transform.
   */
  public final AuthKey insertEntry(LockSet locks, BTreeHeader metadata, SymmetricKey transform,
                                   SecureElement holder, Role role) {
    ValueLeaf node = new ValueLeaf(this, holder, role);
    locks.addElement(node);
    AuthKey authKey = new AuthKey(node.getOwner(), transform, holder.getOwner());
    addEntry(metadata, authKey);
    return authKey;
  }

  /**
   * A null header skips counting. The array grows by copying into one slot more, so each add costs
   * O(n).
   */
  public final void addEntry(BTreeHeader metaDb, AuthKey authKey) {
    if (metaDb != null) {
      metaDb.onEntryAdded(authKey);
    }
    entries = ArrayUtils.appendElement(entries, authKey, new AuthKey[entries.length + 1]);
  }

  /**
   * Removes only the first entry whose stored member id matches and returns null when none does.
   * The header must be non-null whenever a match is found.
   */
  public final AuthKey removeEntry(BTreeHeader metaDb, ElementKey memberId) {
    AuthKey authKey = null;
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].getMemberId().equals(memberId)) {
        authKey = entries[i];
        entries = ArrayUtils.removeAt(entries, i, new AuthKey[entries.length - 1]);
        metaDb.onEntryRemoved(authKey);
        break;
      }
    }
    return authKey;
  }

  /**
   * Linear scan for the first match, compared on the stored member id without decoding.
   */
  public final AuthKey findEntry(ElementKey memberId) {
    AuthKey key = null;
    for (AuthKey entry : entries) {
      if (entry.getMemberId().equals(memberId)) {
        key = entry;
        break;
      }
    }
    return key;
  }

  @Override
  public final short getTypeId() {
    return 67;
  }

  @Override
  public final int readFields(ByteBuffer buffer) {
    int level = super.readFields(buffer);
    byte fieldCount = buffer.get();
    for (int n = 0; n < fieldCount; n++) {
      int length = Serializer.readFieldLength(buffer);
      int fieldId = buffer.getInt();
      int position = buffer.position();
      switch (fieldId) {
        case 3377907:
          nextPage = ElementKey.read(buffer);
          break;
        case 3449395:
          prevPage = ElementKey.read(buffer);
          break;
        case 100348293: {
          int count = Serializer.readArrayLength(buffer);
          entries = new AuthKey[count];
          for (int k = 0; k < count; k++) {
            AuthKey entry = AuthKey.read(buffer);
            entries[k] = entry;
          }
          break;
        }
        default:
          skipUnknownField(buffer, length, fieldId, level);
          break;
      }
      checkFieldEnd(buffer, position, length, fieldId);
    }
    return level + 1;
  }

  @Override
  public final int computeLength(ByteBuffer buffer, ByteBuffer secondary) {
    int level = super.computeLength(buffer, secondary);
    int countPosition = reserveFieldCount(buffer);
    int secondaryCountPosition = reserveSecondaryFieldCount(secondary);
    byte count;
    if (entries != null) {
      count = 1;
      int start = beginField(buffer, 100348293);
      Serializer.writeArrayLength(entries.length, buffer);
      for (AuthKey entry : entries) {
        entry.write(buffer);
      }
      endField(buffer, start);
    } else {
      count = 0;
    }
    if (nextPage != null) {
      count++;
      int start = beginField(buffer, 3377907);
      nextPage.write(buffer);
      endField(buffer, start);
    }
    if (prevPage != null) {
      count++;
      int start = beginField(buffer, 3449395);
      prevPage.write(buffer);
      endField(buffer, start);
    }
    finishFields(buffer, count, countPosition, level);
    finishSecondaryFields(secondary, (byte) 0, secondaryCountPosition, level);
    return level + 1;
  }

}
