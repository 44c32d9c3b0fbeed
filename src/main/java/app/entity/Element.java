package app.entity;

import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.KeyPair;
import app.activity.Record;
import app.entity2.NodeAccessor;
import app.locks.LockEntry;
import app.locks.LockRecord;
import app.meta.api.MetaProvider;
import app.meta.impl.MetaRequest;
import app.security.SymmetricKey;
import app.serial.reader.MessageException;
import app.serial.reader.SerializationException;
import clearance2.GroupRoom;
import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.EmptyRequestException;
import events2.ElementEvent;
import messaging.delivery.Delivery;
import messaging.delivery.FilteredCallback;
import sync.FailedElement;
import sync.VersionedElement;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import lombok.SneakyThrows;

/**
 * A stored, encrypted and versioned element of a user's tree. The identity is ownKey (also seen as
 * elementKey and nodeKey), the owning user is user, and the element is read once it holds its
 * symmetric key. An element is also the delivery target of the elements it requests: a delivered
 * element unlocks itself from it.
 */
public abstract class Element extends VersionedElement implements Delivery {

  /** The log of element code. */
  protected static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(Element.class);

  /** This element's key, kept equal to ownKey. */
  public ElementKey elementKey;

  /** This element's key, kept equal to ownKey. */
  public ElementKey nodeKey;

  /** The owning user (or group) of this element. */
  protected ElementKey user;

  /** The key of the element this one was created under, or null. */
  protected ElementKey parentKey;

  /** The symmetric key of the element this one was created under, or null. */
  protected SymmetricKey container;

  /** The previous version of this element, set when a newer one replaced it in the cache. */
  public Element source;

  /** The element that holds this one's state: this once read, a FailedElement once deleted. */
  public VersionedElement content;

  /** The session this element was loaded or created in. */
  private transient SessionView session;

  /** The provider this element reads its relatives from, when not the session's. */
  private transient MetaProvider provider;

  /** The request that loaded this element, if any. */
  private transient MetaRequest request;

  // used when deserializing
  public Element() {
  }

  /** A new element of the given type below scope, encrypted with scope's key, which unlocks it (assignFrom). */
  public Element(Element scope, byte type) {
    this(scope, scope.getKey(), type);
  }

  /** A new element of the given type below scope. */
  public Element(Element scope, SymmetricKey symKey, byte type) {
    this(scope, symKey, scope.keyForType(type));
  }

  /** A new element below scope with the given key. */
  public Element(Element scope, SymmetricKey symKey, ElementKey key) {
    super(symKey, key);
    syncKeys();
    this.user = scope.getUser();
    this.session = scope.getSession();
    // Linked directly: a subclass's setNodeKey re-links a built element and needs its handler.
    this.parentKey = scope.ownKey;
    this.container = scope.key;
    this.content = this;
  }

  /**
   * A new element owned by creator, not linked to a parent element. The creator comes first and
   * the element's own key third, as a new account's room is built (its user's key, then the room's).
   */
  public Element(ElementKey creator, SymmetricKey symKey, ElementKey key, SessionView session) {
    super(symKey, key);
    syncKeys();
    this.user = creator;
    this.session = session;
    this.content = this;
  }

  private void syncKeys() {
    this.elementKey = ownKey;
    this.nodeKey = ownKey;
  }

  /**
   * A new key of the given type in this element's space: the cluster of this element's key and a
   * fresh partition value.
   */
  public ElementKey keyForType(byte type) {
    return new ElementKey(ownKey == null ? 0 : ownKey.getClusterValue(), KEYS.nextInt() & Integer.MAX_VALUE, type);
  }

  private static final java.util.Random KEYS = new java.security.SecureRandom();

  /** Links this element below ref: the parent key and the parent's symmetric key are kept. */
  public void setNodeKey(Element ref) {
    this.parentKey = ref.ownKey;
    this.container = ref.key;
  }

  // --- keys and identity

  /** The key of the node this element hangs under (its parent), null for a top element. */
  public ElementKey getNodeKey() {
    return parentKey;
  }

  public final ElementKey getElementKey() {
    return ownKey;
  }

  public ElementKey getUser() {
    return user;
  }

  public ElementKey getParentKey() {
    return parentKey;
  }

  /** The key under which the cache and the server know this element: owner and element. */
  public final KeyPair hasKeyId() {
    return new KeyPair(user, ownKey);
  }

  public KeyPair getKeyPair() {
    return hasKeyId();
  }

  /** The key under which listeners follow this element (and its later versions). */
  public final KeyPair findTail() {
    return hasKeyId();
  }

  /** Whether this element was created under (linked below) another element. */
  public final boolean isLinked() {
    return parentKey != null;
  }

  public final int getVersion() {
    return version;
  }

  public byte getElementType() {
    return ownKey.getTypeCode();
  }

  public final LockRecord getLockRecord() {
    return toLockRecord();
  }

  /** The session's element of this element's user. */
  public NodeAccessor getSessionElement() throws ElementException {
    return (NodeAccessor) getMetaProvider().getMeta(new KeyPair(user));
  }

  /** This element as its own accessor; by default the session's element. */
  @SneakyThrows(ElementException.class)
  public NodeAccessor getSessionElementFresh() {
    return getSessionElement();
  }

  /** Keys this element contributes, in an array of the given length: its own key first. */
  public ElementKey[] collectKeys(int length) {
    ElementKey[] ids = new ElementKey[length];
    ids[0] = ownKey;
    return ids;
  }

  protected ElementKey[] collectKeys(MetaProvider provider, int length) {
    return collectKeys(length);
  }

  /** Whether reading this element is restricted for the provider's session; not by default. */
  public boolean isRestricted(MetaProvider provider) {
    return false;
  }

  /** The delivery that fills elements requested through this one; none by default. */
  protected Delivery createDelivery() {
    return null;
  }

  /**
   * Checks that this element is readable with the given key under the given handler; at this
   * level only that it is readable.
   */
  public void checkReadable(MetaProvider provider, SymmetricKey key, app.melvenex.MetaBase handler)
      throws errors.WrappedCacheException, ElementException {
    if (!isReadable()) {
      throw new errors.WrappedCacheException("Element " + this + " is not readable");
    }
  }

  /** The room (group) this element's session works in. */
  public GroupRoom getSessionInfo() {
    return getSession().getRoom();
  }

  // --- session

  public SessionView getSession() {
    return session;
  }

  public final void setSession(SessionView session) {
    this.session = session;
  }

  public MetaProvider getMetaProvider() {
    if (provider != null) {
      return provider;
    }
    return getSession().getMetaProvider();
  }

  public void setMetaProvider(MetaProvider provider) {
    this.provider = provider;
  }

  public final MetaProvider getSessionContext() {
    return getMetaProvider();
  }

  public final MetaProvider getFetcher() {
    return getMetaProvider();
  }

  public final MetaProvider getCache() {
    return getMetaProvider();
  }

  // --- state

  public final boolean isDecrypted() {
    return hasKey();
  }

  public boolean isDeleted() {
    return content instanceof FailedElement;
  }

  /** Unlocked and not failed; an entry moved to the trash (BaseEntry's isDeleted) stays readable. */
  public boolean isReadable() {
    return isDecrypted() && !(content instanceof FailedElement);
  }

  public final boolean canRead() {
    return isReadable();
  }

  /** Complete once it can be read or is known to be deleted. */
  public final boolean isComplete() {
    return isReadable() || isDeleted();
  }

  public boolean isValid() throws ElementException {
    return ownKey != null && !isDeleted();
  }

  public boolean isLocked() {
    return !isDecrypted();
  }

  /** Whether the session's user owns this element. */
  public boolean isOwner() {
    return session != null && user != null && user.equals(session.getOwnerKey());
  }

  /** The access of the parent element, or owner access for the session's own elements. */
  public AccessLevel getAccessLevel() throws ElementException {
    if (parentKey != null && user != null && session != null) {
      Element parent = getMetaProvider().getMeta(new KeyPair(user, parentKey));
      if (parent != null && parent != this) {
        return parent.getAccessLevel();
      }
    }
    return isOwner() ? AccessLevel.OWNER : AccessLevel.READER;
  }

  public AccessLevel getEffectiveLevel() throws ElementException {
    return getAccessLevel();
  }

  public boolean isRootElement() throws ElementException {
    return parentKey == null;
  }

  /** The element this one was created under, or null. */
  public Element getLinkedParent() throws ElementException {
    return parentKey == null ? null : getMetaProvider().getMeta(new KeyPair(user, parentKey));
  }

  /** The element this one was created under, read from the given provider. */
  @SneakyThrows(ElementException.class)
  public Element resolve(MetaProvider provider) {
    return parentKey == null ? null : provider.getMeta(new KeyPair(user, parentKey));
  }

  /** Whether this element may be kept in the element cache. */
  public boolean shouldCache() {
    return true;
  }

  public ElementKey getSelfKey() {
    return ownKey;
  }

  /**
   * Collects the keys this element needs from provider: its own key goes to nodes while it is
   * still encrypted for the provider. Returns the key to load first, or null.
   */
  public ElementKey findKey(MetaProvider provider, java.util.Set<ElementKey> nodes, java.util.Set<ElementKey> all)
      throws ElementException {
    if (isEncryptedFor(provider)) {
      nodes.add(ownKey);
    }
    return null;
  }

  /** Loads this element in its session and reports it (or the error) to the listener. */
  public void addListener(events2.ElementListener listener) {
    try {
      decryptInSession();
      listener.onLoaded(this);
    }
    catch (ElementException e) {
      listener.onError(e);
    }
  }

  /** Whether that element is the same version of the same element. */
  public boolean contentEquals(Element that) {
    return that != null && getClass() == that.getClass() && ownKey.equals(that.ownKey) && version == that.version
        && getNonce() == that.getNonce();
  }

  /** Takes the key of another version while this one is still locked. */
  @SneakyThrows(ConnectionError.class)
  public void copyKeyFrom(Element that) {
    if (!isDecrypted() && that.isDecrypted()) {
      decryptWithKey(that.getKey());
    }
  }

  /** Merges the latest version into this one: by default the latest version wins. */
  public VersionedElement merge(VersionedElement latest) {
    return latest == null ? this : latest;
  }

  public VersionedElement shallowCopy() {
    return copy();
  }

  /** Drops state that can be rebuilt: nothing at this level. */
  protected void compact() {
  }

  /** Rebuilds derived state after the content changed: nothing at this level. */
  public void reinitialize() {
  }

  /** Sets up derived state after construction: nothing at this level. */
  protected void initialize() {
  }

  /** Checks the element's invariants: at this level, that it has a key. */
  public void validate() throws ElementException {
    checkState();
  }

  /** Checks this element's state; at this level that it has a key. */
  protected void checkState() {
    assert ownKey != null : this;
  }

  /** The newest version of this element. */
  public Element getParentElement() throws ElementDeletedException {
    return (Element) resolve();
  }

  /** The first version of this element's chain. */
  public final Element toRef() {
    VersionedElement root = findRoot();
    return root instanceof Element ? (Element) root : this;
  }

  /** The keys of other elements this one holds, which a transaction locks with it: none here. */
  public Collection<ElementKey> getAllKeys() {
    return Collections.emptySet();
  }

  public final void setPrevious(Element previous) {
    this.source = previous;
  }

  /** Keeps the request that fetched this element, unlocks the element and reports it to the request. */
  public final void attach(MetaRequest request) {
    this.request = request;
    try {
      if (!isDecrypted()) {
        decryptInSession();
      }
    } catch (ElementException e) {
      request.errorOccurred(e);
      return;
    }
    addListener(request);
    // the request completes on the arrival of the unlocked element (MetaRequest.elementArrived)
    if (isDecrypted()) {
      request.elementArrived(this);
    }
  }

  public final MetaRequest getRequest() {
    return request;
  }

  public ElementEvent createEvent() {
    return new ElementEvent(this, null, app.access.ElementEvent.GENERAL);
  }

  public ElementEvent getElementEvent() {
    return createEvent();
  }

  public ElementEvent getDefaultHandler() {
    return new ElementEvent(this, request, app.access.ElementEvent.GENERAL);
  }

  // --- unlocking

  /** Unlocks this element with a key its parent element holds: by default the parent's own key. */
  public void assignFrom(Element parent) throws ElementException {
    decryptWithKey(parent.getKey());
  }

  /** Takes over a replacement for this element (for example the server's copy after a commit). */
  @SneakyThrows({SerializationException.class, MessageException.class})
  public VersionedElement assignFrom(VersionedElement replacement) {
    if (replacement == null) {
      return this;
    }
    if (replacement instanceof Element) {
      Element element = (Element) replacement;
      if (!element.hasKey() && key != null) {
        element.decrypt(key);
      }
      element.session = session;
      element.content = element;
    }
    return replacement;
  }

  @Override
  public boolean accepts(ElementKey id) {
    return true;
  }

  /** A requested element unlocks itself from this one. */
  @Override
  public void deliver(Element element) throws ConnectionError {
    try {
      element.assignFrom(this);
    }
    catch (ConnectionError e) {
      throw e;
    }
    catch (ElementException e) {
      throw (ConnectionError) new ConnectionError(element).initCause(e);
    }
  }

  public final void deliverTo(FilteredCallback callback) {
    callback.deliverIfAccepted(this);
  }

  @SneakyThrows({SerializationException.class, MessageException.class})
  public void decryptWithKey(SymmetricKey newKey) throws ConnectionError {
    decrypt(newKey);
    content = this;
  }

  /** Checks that newKey is this element's key: decrypts with it while still locked. */
  @SneakyThrows(ConnectionError.class)
  public void verifyKey(SymmetricKey newKey, SymmetricKey sender) {
    decryptWithKey(newKey);
  }

  /** Accepts folderKey as this element's key: fails when it does not open this element. */
  public final void getKeyPath(SymmetricKey folderKey) throws MessageException, SerializationException {
    decrypt(folderKey);
    content = this;
  }

  /** Takes a newly received version as the holder of its own state. */
  public final void init() {
    content = this;
  }

  /** Unlocks this element from its parent, found in the given provider. */
  public void decryptIn(MetaProvider provider) throws ElementException {
    if (isDecrypted()) {
      return;
    }
    decryptWithProvider(provider);
  }

  public void decryptWithProvider(MetaProvider provider) throws ElementException {
    Element parent = parentKey == null ? null : provider.getMeta(new KeyPair(user, parentKey));
    if (parent == null || !parent.isDecrypted()) {
      throw new ConnectionError(this);
    }
    parent.deliver(this);
  }

  public final void decryptInSession() throws ElementException {
    decryptIn(getMetaProvider());
  }

  /** Takes over another version's state: its key while this is still locked. */
  public void copyIfNotDecrypted(Element other) throws ConnectionError {
    if (!isDecrypted() && other.isDecrypted()) {
      decryptWithKey(other.getKey());
    }
  }

  /** A deleted element keeps its failure. */
  public final void copyIfNotDecrypted(VersionedElement failed) {
    content = failed;
  }

  public boolean isEncryptedFor(MetaProvider provider) throws ElementException {
    return !isDecrypted();
  }

  public void prepareFor(MetaProvider provider) throws ElementException {
  }

  /** The lock entry for committing this version over the previous one. */
  public final LockEntry acquireLock(VersionedElement previous)
      throws errors.ElementLockedException, sync.StaleVersionException {
    try {
      return diffFrom(previous);
    }
    catch (errors.ItemArrayMessage outOfSequence) {
      // Another version came between: the element is locked by that change.
      throw (errors.ElementLockedException) new errors.ElementLockedException(hasKeyId()).initCause(outOfSequence);
    }
  }

  /** The record that shows a request's access to this element. */
  public final Record readRecord(MetaProvider provider) throws ConnectionError, EmptyRequestException {
    return getRecord(provider);
  }

  public Record getRecord(MetaProvider provider) throws ConnectionError, EmptyRequestException {
    return decrypt(provider);
  }

  /** The record this element lists itself with in provider. */
  protected Record decrypt(MetaProvider provider) throws ConnectionError, EmptyRequestException {
    return createRecord(provider);
  }

  /**
   * A plain element (the devices registry...) needs no listing: a request on it carries the
   * signature of its session's room (Transaction.readFirst, as CompanyElement's).
   */
  protected Record createRecord(MetaProvider provider) throws ConnectionError, EmptyRequestException {
    return new app.activity.EmptyRecord(getSessionInfo().getTransport());
  }

  public static Element readElement(ByteBuffer buffer) {
    return (Element) deserialize(buffer);
  }

  // --- serialization: this level writes the user and the parent key into the public group

  @Override
  public int readFields(ByteBuffer source) {
    int pos = super.readFields(source);
    syncKeys();
    byte count = source.get();
    for (int i = 0; i < count; i++) {
      int length = app.codec2.Serializer.readFieldLength(source);
      int tag = source.getInt();
      final int start = source.position();
      switch (tag) {
        case 3599307:
          user = ElementKey.read(source);
          break;
        case 1175162725:
          parentKey = ElementKey.read(source);
          break;
        default:
          addExtraField(source, length, tag, pos);
      }
      readExtraField(source, start, length, tag);
    }
    return pos + 1;
  }

  @Override
  public int computeLength(ByteBuffer intoPublic, ByteBuffer out) {
    int start = super.computeLength(intoPublic, out);
    byte count = 0;
    int pos = writeLengthPlaceholder(intoPublic);
    int pos2 = writeLengthPlaceholder(out);
    if (user != null) {
      count++;
      int header = writeHeaderPlaceholder(intoPublic, 3599307);
      user.write(intoPublic);
      patchLength(intoPublic, header);
    }
    if (parentKey != null) {
      count++;
      int header = writeHeaderPlaceholder(intoPublic, 1175162725);
      parentKey.write(intoPublic);
      patchLength(intoPublic, header);
    }
    writeField(intoPublic, count, pos, start);
    writeEncryptedField(out, (byte) 0, pos2, start);
    return start + 1;
  }
}
