/*
 * Keeps the head of a doubly linked chain of EntryPage elements: the keys of the first and last
 * page, a wrapped key under which entry member ids are encoded, and optional counts of confirmed
 * and unconfirmed entries. New entries go at the tail: splitIfFull returns the last page and first
 * appends a fresh page linked back to it if the tail is full. EntryPage.addEntry and removeEntry
 * call onEntryAdded and onEntryRemoved so the counts follow the pages. rekeyChain rotates the
 * wrapped key and re-encodes every page from tail to head, and verifyLinks walks the chain in both
 * directions checking that each leaf points back to its page.
 */
package app.group;

import app.access.KeyPair;
import app.access.ElementKey;
import app.codec2.Serializer;
import errors.ConnectionError;
import errors.ElementNotInCacheException;
import app.meta.api.MetaProvider;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.security.WrappedKey;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;
import lombok.SneakyThrows;
import errors.ElementException;

public class BTreeHeader extends BaseMessage implements Cloneable {

  /**
   * Unwrapped by applyTransform with the caller's key; the result is the key that encodes and
   * decodes entry member ids on every page.
   */
  private WrappedKey     transform;
  private ElementKey     firstPage;
  private ElementKey     lastPage;
  /**
   * A value of -1 marks the counts as untracked; isTracking tests for zero or more.
   */
  private int            primaryCount;
  private int            secondaryCount;

  /**
   * Starts untracked until readFields or setCounts replaces the count.
   */
  public BTreeHeader() {
    primaryCount = -1;
  }

  /**
   * Creates the first page and registers it in the lock set, so both ends of the chain name the
   * same page. A fresh default key is wrapped under the group's state.
   */
  public BTreeHeader(GroupElement group, LockSet locks, boolean doTrack) throws ConnectionError {
    EntryPage entryPage = new EntryPage(group);
    locks.addElement(entryPage);
    firstPage = entryPage.getOwner();
    lastPage = entryPage.getOwner();
    primaryCount = (doTrack) ? 0 : -1;
    secondaryCount = 0;
    assert firstPage != null;
    assert lastPage != null;
    transform = new WrappedKey(group.fetchState(), SymmetricKey.createDefault());
  }

  /**
   * Fetches the tail page from the change set. At 500 or more entries a new page is created with
   * the old tail as its prevPage, linked forward, made the new tail and added to the change set.
   * The caller then inserts into the returned page, which always has room. ElementException is
   * rethrown unchecked.
   */
  @SneakyThrows(ElementException.class)
  public final EntryPage splitIfFull(GroupElement group, LockSet changeSet) {
    EntryPage page = (EntryPage) changeSet.getMeta(new KeyPair(group.getOwner(), lastPage));
    if (page.isFull()) {
      EntryPage nextPage = new EntryPage(group, page.getOwner());
      page.setNextPage(nextPage.getOwner());
      lastPage = nextPage.getOwner();
      changeSet.addElement(nextPage);
      page = nextPage;
    }
    return page;
  }

  public final boolean isTracking() {
    return (primaryCount >= 0);
  }

  public final void setCounts(int primaryCount, int secondaryCount) {
    this.primaryCount = primaryCount;
    this.secondaryCount = secondaryCount;
  }

  /**
   * Confirmed keys count as primary and others as secondary; with tracking off nothing changes.
   */
  public final void onEntryAdded(AuthKey authKey) {
    if (isTracking()) {
      if (authKey.isConfirmed()) {
        primaryCount++;
      } else {
        secondaryCount++;
      }
    }
  }

  /**
   * Moves one entry from secondary to primary, e.g. counts (3, 2) become (4, 1).
   */
  public final void transferCount() {
    if (isTracking()) {
      secondaryCount--;
      primaryCount++;
    }
  }

  public final void onEntryRemoved(AuthKey authKey) {
    if (isTracking()) {
      if (authKey.isConfirmed()) {
        primaryCount--;
      } else {
        secondaryCount--;
      }
    }
  }

  /**
   * Reports -1 rather than the stored value when counts are not tracked.
   */
  public final int getPrimaryCount() {
    return (isTracking()) ? primaryCount : -1;
  }

  /**
   * Unwraps the current key, rotates it and rewraps the new key under the same caller key. The old
   * key is kept in authDecryptor so each page can still be decoded after transform has changed.
   * Pages are walked from lastPage through prevPage links until a page with no predecessor.
   */
  @SneakyThrows(ElementException.class)
  public final void rekeyChain(LockSet locks, ElementKey user, SymmetricKey publicKey) throws CryptoException {
    SymmetricKey authDecryptor = transform.unwrap(publicKey);
    SymmetricKey authEncryptor = authDecryptor.rotate();
    transform = new WrappedKey(publicKey, authEncryptor);
    EntryPage page = (EntryPage) locks.getMeta(new KeyPair(user, lastPage));
    while (true) {
      // decrypt with current key
      page.reencodeEntries(authDecryptor, authEncryptor);
      if (page.isFirstPage()) {
        break;
      }
      page = (EntryPage) locks.getMeta(new KeyPair(user, page.getPrevPage()));
    }
  }

  /**
   * Rewraps the same inner key under a new outer key. Entries are untouched, so no page needs
   * re-encoding.
   */
  public final void updateTransform(SymmetricKey priorPublic, SymmetricKey newPublic) throws CryptoException {
    transform = new WrappedKey(newPublic, applyTransform(priorPublic));
  }

  /**
   * Consists only of assert statements apart from the page fetches, so it checks nothing unless
   * assertions are enabled. A walk stops at the first page missing from the cache, and leaves
   * missing from the cache are skipped.
   */
  @SneakyThrows(ElementException.class)
  public final void verifyLinks(MetaProvider provider, ElementKey user, SymmetricKey publicKey) throws CryptoException {
    SymmetricKey authKey = transform.unwrap(publicKey);
    ElementKey current = firstPage;
    while (current != null) {
      try {
        EntryPage page = (EntryPage) provider.getMeta(new KeyPair(user, current));
        for (AuthKey entry : page.getEntries()) {
          assert entry.recoverMemberId(authKey).getTypeCode() == 11;
          try {
            ValueLeaf node = (ValueLeaf) provider.getMeta(new KeyPair(user, entry.getMemberId()));
            assert node.getNodeKey().equals(current) : user + ", " + node.getOwner() + ", " + node.getNodeKey() + ", " + page.getOwner() + ", " + page.getNodeKey();
          } catch (ElementNotInCacheException ignored) { }
        }
        current = page.getNextPage();
      } catch (ElementNotInCacheException ignored) {
        break;
      }
    }
    // The second pass repeats the checks from the tail through prevPage links, so a broken link in
    // either direction is noticed.
    current = lastPage;
    while (current != null) {
      try {
        EntryPage page = (EntryPage) provider.getMeta(new KeyPair(user, current));
        for (AuthKey entry : page.getEntries()) {
          assert entry.recoverMemberId(authKey).getTypeCode() == 11;
          try {
            ValueLeaf node = (ValueLeaf) provider.getMeta(new KeyPair(user, entry.getMemberId()));
            assert node.getNodeKey().equals(current);
          } catch (ElementNotInCacheException ignored) { }
        }
        current = page.getPrevPage();
      } catch (ElementNotInCacheException ignored) {
        break;
      }
    }
  }

  public final SymmetricKey applyTransform(SymmetricKey materialKey) throws CryptoException {
    return transform.unwrap(materialKey);
  }

  /**
   * True until the first split, since both ends start at the same page.
   */
  public final boolean hasSingleNode() {
    return firstPage.equals(lastPage);
  }

  public final ElementKey getLastPage() {
    return lastPage;
  }

  public final ElementKey getFirstPage() {
    return firstPage;
  }

  /**
   * Object.clone copies fields shallowly, so the copy shares the key objects and wrapped key with
   * this header.
   */
  public final BTreeHeader copy() {
    try {
      return (BTreeHeader) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new BaseRuntimeException(e);
    }
  }

  @Override
  public Object clone() {
    return copy();
  }

  @Override
  public final short getTypeId() {
    return 310;
  }

  @Override
  public final int readFields(ByteBuffer buffer) {
    // Each field carries a length and an int id. Unknown ids are skipped by length, and
    // checkFieldEnd compares the position after the field with its start. Fields that are absent
    // keep their current values.
    int level = super.readFields(buffer);
    byte fieldCount = buffer.get();
    for (int n = 0; n < fieldCount; n++) {
      int length = Serializer.readFieldLength(buffer);
      int fieldId = buffer.getInt();
      int position = buffer.position();
      switch (fieldId) {
        case -1459651500:
          lastPage = ElementKey.read(buffer);
          break;
        case -294837933:
          secondaryCount = Serializer.readInt(buffer);
          break;
        case 132783982:
          firstPage = ElementKey.read(buffer);
          break;
        case 358170677:
          transform = WrappedKey.deserialize(buffer);
          break;
        case 1858299066:
          primaryCount = Serializer.readInt(buffer);
          break;
        default:
          skipUnknownField(buffer, length, fieldId, level);
          break;
      }
      checkFieldEnd(buffer, position, length, fieldId);
    }
    return level + 1;
  }

  @Override
  public final int writeFields(ByteBuffer buffer) {
    // Both counts are always written and the other three only when non-null, so the count is 2 to
    // 5. With all present it runs 1, 2, 3, 4, 5; with only lastPage non-null it runs 1, 2, 3. The
    // count slot is taken before any field and filled by finishFields.
    int level = super.writeFields(buffer);
    int countPosition = reserveFieldCount(buffer);
    byte count = 1;
    int start = beginField(buffer, 1858299066);
    Serializer.writeInt(primaryCount, buffer);
    endField(buffer, start);
    if (firstPage != null) {
      count = 2;
      start = beginField(buffer, 132783982);
      firstPage.write(buffer);
      endField(buffer, start);
    }
    if (lastPage != null) {
      count++;
      start = beginField(buffer, -1459651500);
      lastPage.write(buffer);
      endField(buffer, start);
    }
    if (transform != null) {
      count++;
      start = beginField(buffer, 358170677);
      transform.serialize(buffer);
      endField(buffer, start);
    }
    count++;
    start = beginField(buffer, -294837933);
    Serializer.writeInt(secondaryCount, buffer);
    endField(buffer, start);
    finishFields(buffer, count, countPosition, level);
    return level + 1;
  }
}
