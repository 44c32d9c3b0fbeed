/*
 * Base for encrypted elements that carry an owning key, a version and a random nonce, linked into
 * chains of versions. A chain's root has itself as parent, and its tail has itself as next;
 * members point their parent at the root, and the root's next leads to the tail. The constructor,
 * newVersion and attachTo leave an element pending, and diffFrom clears that flag after checking
 * the element against its predecessor. Fields are serialized as a counted group of tagged values.
 */
package sync;

import app.access.ElementKey;
import app.access.KeyedEntry;
import app.codec2.Serializer;
import errors.ElementDeletedException;
import errors.ItemArrayMessage;
import app.entity.Element;
import app.locks.LockEntry;
import app.locks.LockRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.security.SymmetricKey;
import app.serial.reader.EncryptedMessage;
import app.serial.reader.MessageException;
import app.serial.reader.SerializationException;
import filefilter.FilterRecord;
import java.nio.ByteBuffer;
import java.util.Random;
import protocol.BaseRuntimeException;

public abstract class VersionedElement extends EncryptedMessage implements Cloneable, Comparable {
  private static final Logger LOG4 = LoggerFactory.getLogger(VersionedElement.class);

  public VersionedElement() {
  }

  /**
   * A new element starts at version 1 with nonce 0 and stays pending until diffFrom runs; a key
   * for which isTypeP() holds is accepted only on a FilterRecord.
   */
  public VersionedElement(SymmetricKey symKey, ElementKey key) {
    super(symKey);
    this.ownKey = key;
    this.version = 1;

    this.nonce = 0;
    pending = true;

    assert !key.isTypeP() ||
           this instanceof FilterRecord;
  }

  public VersionedElement fork(VersionedElement other) {
    assert other instanceof VersionedElement :
        other;
    return copy();
  }

  @Override
  public Object clone() {
    return copy();
  }

  /**
   * Requires this element to have no next and not to be pending. The copy becomes the new tail,
   * linked from this element and parented to the root, which is null when this element is in no
   * chain.
   */
  public final VersionedElement branch() {
    assert next == null : next;
    assert !pending;

    VersionedElement newNext = copy();
    VersionedElement root = findRoot();
    newNext.next = newNext;
    next = newNext;
    newNext.setParent(root);
    return newNext;
  }

  /**
   * A replacement with no key is first decrypted with this element's key and given its session. It
   * is then copied and must match this version and nonce; with null, a copy of this element is
   * used. The result's next is this chain's tail, which must exist.
   */
  public final VersionedElement join(VersionedElement newNext) {
    assert !pending;

    if (newNext != null) {
      if (!newNext.hasKey()) {
        try {
          newNext.decrypt(key);
          if(newNext instanceof Element && this instanceof Element){
            ((Element)newNext).setSession(((Element)this).getSession());
          }
        }
        catch (MessageException ex) {
          LOG4.error("Could not unlock consolidated element.", ex);
          assert false :"Could not unlock consolidated element." + ex;
          throw new BaseRuntimeException(ex);
        }
        catch (SerializationException ex) {
          LOG4.error("Could not unlock consolidated element.", ex);
          assert false;
          throw new BaseRuntimeException(ex);
        }
      }
      VersionedElement copy = newNext.copy();
      assert newNext.version == version;
      assert newNext.nonce == nonce;
      newNext = copy;
    }
    else {
      newNext = copy();
    }
    VersionedElement tail = findTail();
    assert tail != null;
    newNext.next = tail;
    return newNext;
  }

  public boolean accepts(Element element) {
    return true;
  }

  /**
   * Follows next links until an element links to itself and returns that element; a null link on
   * the way returns null.
   */
  private VersionedElement findTail() {
    VersionedElement candidate = this;
    for (; ; ) {
      VersionedElement nextCandidate = candidate.next;
      if (nextCandidate == null) {
        return null;
      }
      if (nextCandidate == candidate) {
        return candidate;
      }
      candidate = nextCandidate;
    }
  }

  public final void setParent(VersionedElement parent) {
    assert parent != this;
    this.parent = parent;
  }

  /**
   * Same key, parent set to the root, a fresh random nonce and version plus one, so version 3
   * gives a pending version 4.
   */
  public final VersionedElement newVersion() {
    assert !pending;
    VersionedElement newVersion = copy();
    newVersion.setParent(findRoot());
    newVersion.pending = true;
    newVersion.nonce = random.nextInt();
    newVersion.version++;
    assert newVersion.key != null;
    return newVersion;
  }

  @Override
  public int compareTo(Object o) {
    return ((VersionedElement) o).ownKey.compareKeys(ownKey);
  }

  private final static Random random = new Random();

  public final int getType() {
    return version;
  }

  public final int getNonce() {
    return nonce;
  }

  public final ElementKey getOwner() {
    return ownKey;
  }

  @Override
  protected final int[] getFieldIndexes() {
    return new int[]{nonce};
  }

  /**
   * Equality and hash use only ownKey, so all versions of one element are equal.
   */
  @Override
  public boolean equals(Object other) {
    return other != null && ( (VersionedElement) other).ownKey.equals(ownKey);
  }

  @Override
  public int hashCode() {
    return ownKey.hashCode();
  }

  /**
   * Shallow clone with parent and next cleared, so the copy belongs to no chain until it is linked
   * again.
   */
  public VersionedElement copy() {
    try {
      VersionedElement copy = (VersionedElement) super.clone();
      copy.parent = null;
      copy.next = null;
      return copy;
    }
    catch (CloneNotSupportedException ex) {
      throw new BaseRuntimeException(ex);
    }
  }

  /**
   * Starts at the root, or at this element when there is no root. It returns the tail, or that
   * start element when there is no tail; a FailedElement tail throws its deletion error instead.
   */
  public VersionedElement resolve() throws ElementDeletedException {
    VersionedElement root = findRoot();
    VersionedElement versioned = root == null ? this : root;
    VersionedElement versioned2 = versioned.findTail();
    if (versioned2 == null) {
      versioned2 = versioned;
    }
    if (versioned2 instanceof FailedElement) {
      throw ((FailedElement) versioned2).error.asDeleted();
    }
    return versioned2;
  }

  /**
   * Makes this element a root whose parent is itself. other, if given, is re-parented here and its
   * next is adopted when set; the resulting next is re-parented too.
   */
  public final void link(VersionedElement other) {
    assert !pending;
    assert other == null || other.next != this;
    if (other != null) {
      assert parent == null;
      other.setParent(this);
      if (other.next != null) {
        next = other.next;
      }
    }
    if (next != null) {
      next.setParent(this);
    }
    parent = this;
  }

  /**
   * This element must be the tail that the root points to; afterwards both point to next, which
   * links to itself.
   */
  public final void insertAfter(VersionedElement next) {
    assert !pending;
    VersionedElement root = findRoot();
    if (root != null) {
      assert root.next == this;
      assert this.next == this;
      root.next = next;
    }
    this.next = next;
    next.next = next;
    next.setParent(root);
  }

  /**
   * Only version 1 may be isolated; the element becomes its own tail, so resolve() returns it.
   */
  public void isolate() {
    assert version == 1 :this + ", " + version;
    next = this;
  }

  /** The latest version of this chain, as resolve() finds it (this one when it is in none). */
  public final VersionedElement getNext() throws ElementDeletedException {
    return resolve();
  }

  public final void clearNext() {
    VersionedElement root = findRoot();
    if (root != null) {
      root.next = null;
    }
  }

  /**
   * Walks parent links to the element whose parent is itself; reaching a null parent returns null.
   */
  public final VersionedElement findRoot() {
    VersionedElement candidate = this;
    for (; ; ) {
      VersionedElement candUp = candidate.parent;
      if (candUp == candidate) {
        assert !candUp.pending;
        return candidate;
      }
      else if (candUp == null) {
        return null;
      }
      assert !candUp.pending;
      candidate = candUp;
    }
  }

  /**
   * Without a parent only version 1 is allowed; otherwise the parent's root, which may be null,
   * becomes this element's parent.
   */
  public final void attachTo(VersionedElement parent) {
    if (parent == null) {
      assert version == 1;
    }
    else {
      setParent(parent.findRoot());
    }
    pending = true;
  }

  /**
   * With no predecessor, only version 1 passes and the result is null. The same key at version 4
   * before this version 5 gives a LockEntry holding both nonces. An identical key, nonce and
   * version throws StaleVersionException, and any other mismatch throws ItemArrayMessage.
   */
  public final LockEntry diffFrom(VersionedElement other) throws ItemArrayMessage, StaleVersionException {
    assert pending;
    pending = false;
    final LockEntry entry;
    if (other == null) {
      if (version != 1) {
        throw new ItemArrayMessage(ownKey, version);
      }
      entry = null;
    }
    else {
      final boolean inSeq = other.ownKey.equals(ownKey) && other.version + 1 == version;
      if (inSeq) {
        entry = new LockEntry(ownKey, version, nonce, other.nonce);
      }
      else {
        if (ownKey.equals(other.ownKey) && nonce == other.nonce && version == other.version) {
          throw new StaleVersionException();
        }
        else {
          throw new ItemArrayMessage(ownKey, version);
        }
      }
    }
    return entry;
  }

  @Override
  public int readFields(ByteBuffer source) {
    int pos = super.readFields(source);
    // The number of tagged fields that follow, as counted in computeLength.
    byte bupKey = source.get();
    for (int i = 0; i < bupKey; i++) {
      int class2 = Serializer.readFieldLength(source);
      int key = source.getInt();
      final int old = source.position();
      // The three known tags fill ownKey, nonce and version; other tags go to addExtraField, and
      // readExtraField then gets the position from before the value.
      switch (key) {

        case 106079:
          ownKey = ElementKey.read(source);
          break;

        case 250399038:
          nonce = Serializer.readInt(source);
          break;

        case -113574453:
          version = Serializer.readInt(source);
          break;

        default:
          addExtraField(source, class2, key, pos);
      }
      readExtraField(source, old, class2, key);
    }
    return pos + 1;
  }

  @Override
  public int computeLength(ByteBuffer intoPublic, ByteBuffer out) {
    int start = super.computeLength(intoPublic, out);
    byte base = 0;
    int pos = writeLengthPlaceholder(intoPublic);
    int pos2 = writeLengthPlaceholder(out);

    // ownKey is written only when set. base counts the fields so the reader knows how many follow.
    if (ownKey != null) {
      base++;
      final int key = writeHeaderPlaceholder(intoPublic, 106079);
      ownKey.write(intoPublic);
      patchLength(intoPublic, key);
    }

    // nonce and version are always written, so base ends at 2 without ownKey and at 3 with it.
    base++;
    int header = writeHeaderPlaceholder(intoPublic, 250399038);
    Serializer.writeInt(nonce, intoPublic);
    patchLength(intoPublic, header);

    base++;
    header = writeHeaderPlaceholder(intoPublic, -113574453);
    Serializer.writeInt(version, intoPublic);
    patchLength(intoPublic, header);

    writeFieldGroup(intoPublic, base, pos, start);
    writeField(out, (byte) 0, pos2, start);
    return start + 1;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ", key: " + ownKey + ", version: " + version;
  }

  public final LockRecord toLockRecord() {
    return new LockRecord(ownKey, version, nonce);
  }

  public final KeyedEntry toLocator() {
    return new KeyedEntry(ownKey, key);
  }

  // parent leads to the root and next to the tail; each chain ends in a self-link
  private volatile VersionedElement parent, next;

  /**
   * Chain-editing methods assert this is false.
   */
  private boolean pending;
  public int version;
  public ElementKey ownKey;
  private int nonce;
}
