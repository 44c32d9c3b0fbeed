/*
 * Implements a folder element whose contents are guarded by a MelveNex key handler. The
 * constructor that takes a parent node picks a FileMeta or LinkedMelveNex handler from the
 * parent's handler. Keys are loaded on demand through one of several routes: a clearance-list
 * entry, a grant key or slots from the user's NodeSharingState, a public access key, or the
 * inherited parent-child decrypt. Once a folder is readable, createNode, checkReadable and
 * updateChildren push its folder key, files key and handler down to child elements. The folder
 * also keeps a cache of child links stored under the files key, plus active, removed and legacy
 * key pairs. readFields and computeLength serialize these, splitting fixed fields and dynamic
 * fields across two buffers.
 */
package app.entity2;

import app.access.AccessLevel;
import app.access.CodeSets;
import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import app.access.KeyPair;
import app.group.GroupElement;
import app.group.Role;
import app.access2.ClearanceEntry;
import app.access2.ClearanceList;
import app.access2.KeyedChild;
import app.access2.KeyedNode;
import app.activity.ComplexRecord;
import app.activity.EntryRecordA;
import app.activity.EntryRecordB;
import app.activity.Handle;
import app.activity.ListRecord;
import app.activity.PlainRecord;
import app.activity.Record;
import app.clearance.ClearanceListener;
import app.codec2.IndexPair;
import app.codec2.Serializer;
import app.collections.ChainedCollection;
import app.conflict.ItemConflictException;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.entity.Element;
import app.entity.SessionView;
import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.EmptyRequestException;
import errors.WrappedCacheException;
import app.melvenex.FileMeta;
import app.melvenex.MelveNex;
import app.melvenex.LinkedMelveNex;
import app.melvenex.MetaBase;
import events2.ElementListener;
import app.lock.request.SerializableSignature;
import app.lock.request.SignatureSource;
import app.transaction.LockSet;
import app.meta.api.MetaProvider;
import app.messages.ListAddMessage;
import app.metadata.FolderIndex;
import protocol.BaseRuntimeException;
import app.protocol.CryptoException;
import app.protocol.UncheckedCryptoException;
import app.security.SymmetricKey;
import app.serial.reader.SerializationException;
import app.sync.SyncOperation;
import sync.VersionedElement;
import clearance2.GroupRoom;
import codec.ServerClock;
import messaging.delivery.Delivery;
import sharing.ClearanceManager;
import sharing.ClearanceSlots;
import sharing.NodeSharingState;
import sharing.SharingRegistry;
import sys.ArrayUtils;
import tree.ChildLink;
import tree.FolderNode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EncryptedFolder extends FileNode implements Handle, NodeHandler, SignatureSource
{
   /** Read by the assertion checks of SortingVisitor. */
   static final boolean assertionsDisabled = !EncryptedFolder.class.desiredAssertionStatus();

   /**
    * Routes every copy through copyWithCache, so the result carries keyCache.copy() instead of the
    * same cache reference.
    */
   @Override
   public final VersionedElement copy()
   {
      return copyWithCache();
   }
   
   /**
    * @return Folder keys
    */
   @Override
   public final MetaBase getHandler()
   {
      return getMelveNex();
   }
   
   /**
    * Builds a new folder below a live parent node, chaining the new handler to the parent
    * handler's own key and parent key.
    */
   public EncryptedFolder(ElementKey key, FileNode parent, FileName name, long time, boolean create)
   throws ItemConflictException
   {
      super(key, parent, name, time, create);
      
      // The handler type follows the parent's: a FileMeta parent gives a FileMeta child, anything
      // else gives LinkedMelveNex. The two constructors take this folder's key in different
      // argument positions.
      if (parent.getHandler() instanceof FileMeta)
      {
         handler = new FileMeta(this.key,
            parent.getHandler().getOwnKey(),
            parent.getHandler().getParentKey());;
      }
      else
      {
         // parent is any other type
         handler = new LinkedMelveNex(
            parent.getHandler().getOwnKey(),
            this.key,
            parent.getHandler().getParentKey());
      }
   }
   
   /**
    * Creates a folder with no name and create set to false, and starts it with no child-link
    * cache.
    */
   protected EncryptedFolder(ElementKey key, FileNode parent, long time)
   throws ItemConflictException
   {
      super(key, parent, null, time, false);
      
      keyCache = null;
   }

   /**
    * Builds a folder from keys and a session only; no handler is created here.
    */
   public EncryptedFolder(ElementKey key, ElementKey parent, long time, SessionView session)
   {
      super(key, parent, time, session);
   }
   
   /**
    * Casts the inherited handler, so a handler that is not a MelveNex fails here with a
    * ClassCastException.
    */
   public MelveNex getMelveNex()
   {
      return (MelveNex) super.getHandler();
   }

   /** The key pair this folder is cached under. */
   public final KeyPair getKeyCache()
   {
      return getKeyPair();
   }

   public final MelveNex getStorageStrict() throws ConnectionError
   {
      return getMelveNex();
   }

   /**
    * @return Public key of the folder
    */
   public PublicKey getPublicKey()
   {
      return getMelveNex().getSigningKey().getPublicKey();
   }

   /**
    * @return the public key that identifies this folder's owner; the folder's own by default
    */
   public PublicKey getKeyInfo()
   {
      return getPublicKey();
   }
   
   /**
    * Active legacy link pairs. The array is null when empty, grown by addLink, shrunk by
    * retireLink, and serialized into the dynamic buffer.
    */
   private KeyPair[] keyPairs;
   /**
    * Tracks delisted links (which should be updated)
    */
   private KeyPair[] removedKeyPairs;
   
   /**
    * Legacy key pair, moved into the slots on the next node creation
    */
   @Deprecated
   private KeyPair legacyKeyPair;
   
   /** When this folder was first opened with access enabled, or 0. */
   private long accessTime;

   /**
    * Marks this folder as having its keys loaded.
    */
   private boolean unlocked;
   
   /**
    * Cached child links, kept unciphered locally and stored encrypted with the files key.
    */
   private FolderNode keyCache;

   /** Whether the given lock set holds this folder for change. */
   public final boolean isLockedBy(LockSet set)
   {
      for (Element element : set.getEntries())
         if (element == this)
            return true;
      return false;
   }

   /**
    * Adds to the lock set what this folder depends on, as ResolveDependencies finds the folder's
    * own targets: its user record, the last member page of each role of a group, and its journal
    * record in a business group, else its children of the dependency types.
    */
   public final void lockAll(LockSet set) throws ElementException
   {
      // The user's own record is added first, as a pair built from the user key alone.
      set.addElement(new KeyPair(getUser()));
      // For a group member, only the last page of each role's store is locked, and roles with no
      // last page are skipped.
      if (this instanceof GroupElement && ((GroupElement) this).isInGroup())
         for (Role role : ((GroupElement) this).getGroupRoles().getRoles())
            if (role.getStore().getLastPage() != null)
               lockTarget(set, role.getStore().getLastPage());
      // A business group locks its journal instead of its dependency-type children; the two paths
      // never both run.
      if (isBusinessGroup())
         openJournal(set);
      else
         for (ElementKey child : getSlots().childListByKeys(CodeSets.DEPENDENCIES))
            lockTarget(set, child);
   }

   /** A target of the group type is keyed by itself, any other under this folder's user. */
   private void lockTarget(LockSet set, ElementKey target)
   {
      // For example, a target whose type is in codeSetG becomes the pair (target, target), while
      // any other target becomes (user, target).
      set.addElement(new KeyPair(target.matchesAnyType(CodeSets.codeSetG) ? target : getUser(), target));
   }

   public final void markUnlocked()
   {
      // Only persisted here: computeLength writes this flag and readFields restores it.
      unlocked = true;
   }

   /**
    * @param meta Provider
    * @return Whether folder contents should be visible to a User
    */
   public final boolean isAccessible(MetaProvider meta)
   {
      // Only business groups whose user has type code 14 are checked; every other folder is
      // accessible.
      if (this.isBusinessGroup() && this.getUser().getTypeCode() == 14)
      {
         ClearanceEntry find = null;
         FileNode node = this;
         
         ClearanceManager manager = this.getSession().getClearanceManager();
         ClearanceList list = manager.getFolder(nodeKey);
         // Walks up from this folder through resolveNode until some node has a clearance list, and
         // the first list found decides. If no ancestor has one, or the list has no matching
         // entry, pair stays null and the folder is not accessible.
         for (;;)
         {
            IndexPair pair;
            if (list != null)
               pair = manager.findEntry(list.getEntries());
            else
            {
               // walk up until a parent with a clearance list is found
               node = node.resolveNode(meta);
               if (node != null)
               {
                  list = manager.getFolder(node.nodeKey);
                  continue;
               }
               pair = null;
            }
            if (pair != null)
               find = (ClearanceEntry) pair.first;
            break;
         }
         
         // A matching entry grants access only through its readable flag.
         return find == null ? false : find.readable;
      }
      return true;
   }
   
   @Override
   public void collectExtra(Set<KeyPair> pairs)
   {
      // Only folders with a signing key contribute pairs, gathered from the root sharing state's
      // shared entries for this node.
      if (getMelveNex().hasSigningKey())
         getSession().getClearanceManager().getRootState().forEachShared(nodeKey, new SharedPairCollector(this, pairs));
   }
   
   @Override
   protected Delivery createDelivery()
   {
      // The result is null both when the handler has no key and when reading the key throws
      // CryptoException, so callers must handle a null delivery.
      Delivery ans = null;
      try
      {
         SymmetricKey key = getMelveNex().getKey();
         if (key != null)
            ans = new PutBlockVisitor(this, key);
      }
      catch (CryptoException unexpected)
      {
      }
      return ans;
   }
   
   /**
    * Count all children including items in children registry
    */
   @Override
   public int countMatching(boolean includeNew, MetaProvider meta)
   throws ElementException
   {
      // The result is the inherited count plus the number of cached child links. For example, 3
      // regular children and 2 cached links give 5. getChildTable returns null when no cache
      // exists, when there is no files key, or when the cache failed to decrypt, and in those
      // cases only the inherited count is used.
      int ans;
      FolderNode keyCache = getChildTable();
      if (keyCache == null)
         ans = super.countMatching(includeNew, meta);
      else
      {
         ans = super.countMatching(includeNew, meta);
         
         // count all links by quick access
         ans += keyCache.size();
      }
      return ans;
   }
   
   /**
    * Count all children including items in children registry
    */
   @Override
   public int countChildren(boolean forced)
   throws ElementException, InterruptedException
   {
      // Same sum as countMatching, using the inherited countChildren: a cache that fails to load
      // adds nothing.
      int ans;
      FolderNode keyCache = getChildTable();
      if (keyCache == null)
         ans = super.countChildren(forced);
      else
      {
         ans = super.countChildren(forced);
         
         // count all links by quick access
         ans += keyCache.size();
      }
      return ans;
   }
   
   @Override
   public void collectLinks(Set<ElementKey> keys)
   {
      // Password-protected folders report their own key, then the node's own links are added.
      if (getMelveNex().hasPassword())
         keys.add(nodeKey);
      asNode().collectLinks(keys);
   }
   
   public final boolean isOwnedFolder()
   {
      // A folder counts as owned when its handler has a parent.
      return getMelveNex().hasParent();
   }
   
   /**
    * Computes permissions on the current folder for an user.
    * @return Access level on this folder
    */
   @Override
   public AccessLevel getEffectiveLevel() throws ElementException
   {
      // For a type 14 user on a folder with a parent, accessible gives GROUP_WRITER. Otherwise an
      // unlocked folder gives GROUP_READER and anything else gives NONE.
      return getUser().matchesType((byte) 14) && getMelveNex().hasParent()
         ? (isAccessible(getMetaProvider()) ? AccessLevel.GROUP_WRITER : (isLocked()
            ? AccessLevel.NONE : AccessLevel.GROUP_READER)
            )
         : super.getEffectiveLevel();
   }

   /**
    * A folder whose handler has a parent is listed from its clearance entry. The record names
    * exactly one key: the linked child from the matching entry. With no list or no matching entry,
    * EmptyRequestException is thrown.
    */
   @Override
   protected Record decrypt(MetaProvider meta) throws ConnectionError, EmptyRequestException
   {
      Record ans;
      if (getMelveNex().hasParent())
      {
         ElementKey user = getSessionInfo().getUser();

         ClearanceManager cm = getSession().getClearanceManager();
         ClearanceList list = cm.getFolder(nodeKey);
         IndexPair pair = list == null ? null : cm.findEntry(list.getEntries());
         if (pair == null)
            throw new EmptyRequestException();
         
         // The signature pairs this folder's name provider for the session user with the session's
         // encryption key value.
         SerializableSignature sig = new SerializableSignature(new NameProvider(this, user), null, getSessionInfo().getEncryptionKeyValue());
         List<ElementKey> keys = new ArrayList<ElementKey>();
         keys.add(((KeyedChild) pair.second).nodeKey);
         ans = new ListRecord(sig, keys);
      }
      else
      {
         try
         {
            // Only an EmptyRequestException from the inherited decrypt leads to the fallback
            // listing; other failures propagate.
            ans = super.decrypt(meta);
         }
         catch (EmptyRequestException eer)
         {
            // fallback
            ans = createFallbackListing(eer);
         }
      }
      return ans;
   }
   
   /**
    * Tries the cases in order: public gives EntryRecordB, password-protected gives EntryRecordA,
    * otherwise a plain record signed with the sharing state's private key. With no private key,
    * the original EmptyRequestException is wrapped and thrown.
    */
   protected final Record createFallbackListing(EmptyRequestException ex)
   throws ConnectionError, EmptyRequestException
   {
      ComplexRecord ans;
      if (isPublic())
      {
         ans = new EntryRecordB(this);
      }
      else if (getMelveNex().hasPassword())
      {
         ans = new EntryRecordA(this);
      }
      else
      {
         SerializableSignature sig = openEntryList();
         if (sig == null)
            throw new EmptyRequestException(ex);
         ans = new PlainRecord(sig);
      }
      return ans;
   }

   /**
    * Decrypts the cache with the current files key before handing it out. Without a files key it
    * returns null but keeps the cache. A crypto failure drops the cache for good, so later counts
    * and lookups no longer see those links.
    */
   @Override
   public final FolderNode getChildTable()
   {
      FolderNode ans = null;
      if (keyCache != null)
      {
         SymmetricKey key = getMelveNex().getFilesKey();
         if (key != null)
         {
            try
            {
               keyCache.load(key);
               ans = keyCache;
            }
            catch (UncheckedCryptoException failed)
            {
               logger.warn("Had to remove links in " + this + " due to unrecoverable encryption problem.", failed);
               keyCache = null;
            }
         }
      }
      return ans;
   }

   /**
    * Precondition: no cache exists yet. The assert enforces this only when assertions are enabled;
    * otherwise an existing cache is replaced.
    */
   public final void initKeyCache(SymmetricKey key)
   {
      assert keyCache == null;
      keyCache = new FolderNode(key);
   }
   
   public final ChildLink createChildLink(ElementMetadata hint)
   {
      // The link is bound to the files key current at creation; createNode reloads the cache when
      // that key is regenerated.
      return new ChildLink(hint, getMelveNex().getFilesKey());
   }

   /**
    * Creates the cache lazily under the current files key, then returns whatever
    * FolderNode.addLink reports.
    */
   public final int addChildLink(ChildLink link)
   {
      if (keyCache == null)
         initKeyCache(getMelveNex().getFilesKey());
      return keyCache.addLink(link);
   }

   @Override
   public boolean isFrozen()
   {
      // Frozen means readable here.
      return isReadable();
   }

   @Override
   public void addListener(MetaProvider meta, ClearanceListener listener)
   {
      // Chooses how to notify. An already readable folder reports false at once. Parented and
      // public folders load their keys synchronously and report true. Any other folder is fetched
      // asynchronously through a ChainedAction wrapping a LoadListener. Synchronous
      // ConnectionErrors are rethrown unchecked.
      if (isReadable())
         listener.onUpdate(this, false);
      else if (getMelveNex().hasParent())
      {
         try
         {
            loadKeysOrFail(null);
            listener.onUpdate(this, true);
         }
         catch (ConnectionError ex)
         {
            throw new BaseRuntimeException(ex);
         }
      }
      else if (this.isPublic())
      {
         try
         {
            loadPublicFolder();
            listener.onUpdate(this, true);
         }
         catch (ConnectionError ex)
         {
            throw new BaseRuntimeException(ex);
         }
      }
      else
      {
         LoadListener inner = new LoadListener(this, listener);
         fetchWith(meta, new ChainedAction(this, meta, inner), true);
      }
   }

   @Override
   public boolean isRootElement() throws ElementException
   {
      // Public folders count as roots whatever their position in the tree.
      return isPublic() || super.isRootElement();
   }

   @Override
   public boolean isValid()
   {
      // Validity depends on the user type. For a type C user, an unreadable folder is invalid. A
      // non-extra-type user without a password needs either a valid node or a signing key. Any
      // other user is valid with a password, otherwise node validity or, with a signing key,
      // sharing state decides. Any ElementException makes the folder invalid.
      boolean ans = true;
      try
      {
         ElementKey user = getUser();
         if (user.isTypeC())
         {
            if (!isReadable())
               ans = false;
            else if (!user.isExtraType())
            {
               if (!getMelveNex().hasPassword())
               {
                  if (!asNode().isValid() && !getMelveNex().hasSigningKey())
                     ans = false;
               }
            }
         }
         else
         {
            if (!getMelveNex().hasPassword())
            {
               if (getMelveNex().getSigningKey() == null)
                  ans = asNode().isValid();
               else
               {
                  assert getMelveNex().getSigningKey() != null;
                  ClearanceManager cm = getSession().getClearanceManager();
                  
                  // For the session's own user, the root sharing registry is consulted; for
                  // others, that user's node state is used.
                  if (user.equals(getSession().getUserKey()))
                  {
                     SharingRegistry sharing = cm.getRootState();
                     if (sharing.sharedStates.containsKey(this.nodeKey) || asNode().isValid())
                        ans = true;
                     else
                        ans = false;
                  }
                  else
                  {
                     NodeSharingState sync = cm.nodeState(getUser());
                     if (sync.isTracked(this.nodeKey) || asNode().isValid())
                        ans = true;
                     else
                        ans = false;
                  }
               }
            }
         }
      }
      catch (ElementException failed)
      {
         ans = false;
      }
      return ans;
   }

   /**
    * Returns null when the user's sharing state holds no private key for this node;
    * createFallbackListing turns that null into EmptyRequestException.
    */
   public SerializableSignature openEntryList()
   throws ConnectionError
   {
      NodeSharingState sync = getSession().getClearanceManager().nodeState(getUser());
      PrivateKey prv = sync.getStatus(this.nodeKey);
      
      return prv == null ? null : new SerializableSignature(this, getUser(), prv);
   }

   @Override
   public byte[] getChildTypes()
   {
      // A new array is allocated on each call, so callers may change it freely.
      return new byte[] { 15, 18, 26 };
   }

   @Override
   public boolean isPublic()
   {
      assert getMelveNex() != null : toString();
      // Public only with LinkedMelveNex that hold an access key, so FileMeta folders are never
      // public.
      return getMelveNex() instanceof LinkedMelveNex &&
         ((LinkedMelveNex) getMelveNex()).hasAccessKey();
   }

   public final void markAccessed()
   {
      // FileMeta handlers are left untouched. For linked handlers, access is enabled and
      // accessTime keeps the earliest call's server time, because later calls see a non-zero
      // value.
      if (getMelveNex() instanceof LinkedMelveNex)
      {
         ((LinkedMelveNex) getMelveNex()).setAccessEnabled(true);
   
         long now = ServerClock.currentTime();
         if (accessTime == 0L)
            accessTime = now;
      }
   }

   @Override
   public Collection<ElementKey> collectMembers(HashSet<ElementKey> keys)
   {
      Collection<ElementKey> ans;
      // A public folder replaces the key set with FIRST_KEY alone and returns null rather than a
      // member collection.
      if (isPublic())
      {
         keys.clear();
         keys.add(ElementKey.FIRST_KEY);
         ans = null;
      }
      else
      {
         // private/protected folder
         if (getMelveNex().hasPassword())
            keys.add(nodeKey);
         
         ans = new ArrayList<ElementKey>();
         // Shared members are collected only when the folder has a signing key and its user is the
         // clearance manager's root id; SortingVisitor fills both ans and keys.
         if (getMelveNex().getSigningKey() != null)
         {
            ClearanceManager cm = getSession().getClearanceManager();
            if (getUser().equals(cm.getRootId()))
               cm.getRootState().forEachShared(nodeKey, new SortingVisitor(this, (ArrayList<ElementKey>) ans, keys));
         }

         // Inherited members are appended after the shared ones, and a null result from the parent
         // class adds nothing.
         Collection<ElementKey> more = super.collectMembers(keys);
         if (more != null)
            ans.addAll(more);
      }
      return ans;
   }

   /**
    * Extract children table
    */
   @Override
   public void decryptIn(MetaProvider meta) throws ConnectionError
   {
      // Nothing happens when isLocked() is false. If the key load fails, the parent-child decrypt
      // is tried, and if that fails too, loadKeysOrFail runs again with that failure as cause.
      if (this.isLocked())
      {
         try
         {
            try
            {
               // public folder
               if (this.isPublic())
                  loadPublicFolder();
               else
                  loadKeysOrFail(null);
            }
            catch (ElementException eex)
            {
               // decrypt by parent-child relation
               super.decryptIn(meta);
            }
         }
         catch (ElementException fail)
         {
            // The last failure becomes the cause that loadKeysOrFail reports if no grant key is
            // found.
            loadKeysOrFail(fail);
         }
      }
   }
   
   /**
    * Update Folder content and assign properties.
    */
   @Override
   public void assignFrom(Element other) throws ConnectionError
   {
      // Folders whose handler has a parent reject assignment outright.
      if (getMelveNex().hasParent())
         throw new ConnectionError(this);
      if (this.isPublic())
      {
         try
         {
            GroupRoom session = this.getSessionInfo();
            if (session != null)
            {
               // Only the owner of a public folder registers it in the super-room, and only when
               // it is not already listed; lookup failures skip registration but still allow the
               // assignment.
               if (session.getUser().equals(this.getUser()))
               {
                  SecureElement superRoom = session.getSuperRoom();
                  // register in super-room if missing
                  if (!superRoom.copyUserElements().contains(this.nodeKey))
                     new ListAddMessage(superRoom, this).activate();
               }
            }
         }
         catch (ElementException ee)
         {
         }
      }
      super.assignFrom(other);
   }
   
   @Override
   public void addListener(ElementListener listener)
   {
      // Public folders load and report synchronously, delivering any ElementException to the
      // listener instead of throwing.
      if (this.isPublic())
      {
         try
         {
            loadPublicFolder();
            listener.elementArrived(this);
         }
         catch (ElementException ex)
         {
            listener.errorOccurred(ex);
         }
      }
      else
      {
         MetaProvider meta = this.getMetaProvider();
         // Other folders request their metadata asynchronously under their key pair; OnceCallback
         // wraps the listener.
         meta.requestMetaWithCallback(null, this.getKeyPair(), new OnceCallback(this, listener));
      }
   }
   
   /**
    * @param error Reason
    * @throws ConnectionError 
    */
   public final void loadKeysOrFail(Exception error) throws ConnectionError
   {
      // Needs a clearance manager; without one the folder cannot be unlocked.
      ClearanceManager cm = this.getSession().getClearanceManager();
      if (cm == null)
         throw new ConnectionError(this);

      if (this.getMelveNex() instanceof FileMeta)
      {
         try
         {
            // from clearance list
            ClearanceList list = cm.getFolder(nodeKey);
            IndexPair pair;
            // For FileMeta handlers, a matching clearance entry is preferred, and the node's grant
            // key is the fallback. If neither exists, error becomes the cause of the
            // ConnectionError.
            if (list == null || (pair = cm.findEntry(list.getEntries())) == null)
            {
               // use password if exist
               NodeSharingState sync = cm.nodeState(getUser());
               SymmetricKey key = sync.getGrantKey(nodeKey);
               if (key == null)
                  throw new ConnectionError(error, this);
               setPassword(key);
            }
            else
               applyKeyFromLink((ClearanceEntry) pair.first, (KeyedChild) pair.second);
         }
         catch (ConnectionError fail)
         {
            // A ConnectionError passes through unchanged so its cause is kept; any other
            // ElementException becomes a new ConnectionError for this folder.
            throw fail;
         }
         catch (ElementException fail)
         {
            throw new ConnectionError(this);
         }
      }
      else
      {
         NodeSharingState sync = cm.nodeState(getUser());
         // For other handlers, slots deliver the keys when present. If delivery fails, the grant
         // key is tried, and the delivery failure is rethrown only when there is no grant key.
         ClearanceSlots slots = sync.getSlots(nodeKey);
         if (slots == null)
         {
            SymmetricKey key = sync.getGrantKey(nodeKey);
            if (key == null)
               throw new ConnectionError(error, this);
            setPassword(key);
         }
         else
         {
            try
            {
               slots.deliver(this);
            }
            catch (ConnectionError fail)
            {
               SymmetricKey key = sync.getGrantKey(nodeKey);
               if (key == null)
                  throw fail;
               setPassword(key);
            }
         }
      }
   }
   
   /**
    * @param entry Clearance entry
    * @param child Linked child
    * @throws ConnectionError 
    */
   public final void applyKeyFromLink(ClearanceEntry entry, KeyedChild child)
   throws ConnectionError
   {
      try
      {
         SymmetricKey key2 = null;
         // When the entry's owner is the linked child itself, the entry's derived key opens the
         // folder directly.
         if (entry.owner.equals(child.nodeKey))
         {
            // top folder should be unlocked
            key2 = entry.deriveKey(getSessionInfo().getEncryptionKeyValue());
         }
         else
         {
            // Otherwise the child's derived key unlocks the linked parent, which then decrypts the
            // key meant for this entry; the three steps must run in this order.
            key2 = child.deriveKey(getSessionInfo().getEncryptionKeyValue());
            // it is linked parent
            KeyedNode otherParent = (KeyedNode) child.getLinkedParent();
            otherParent.unlock(key2);
            key2 = otherParent.decryptKeyFor(entry);
         }

         // Both routes end in unlocking the handler with the derived power key.
         getMelveNex().unlockWithPowerKey(this, key2);
      }
      catch (CryptoException ex)
      {
         throw new ConnectionError(this, ex);
      }
      catch (ElementException ex)
      {
         throw new ConnectionError(this, ex);
      }
      catch (SerializationException e)
      {
         // A SerializationException is printed, not thrown, so the caller sees no error while the
         // folder may stay locked.
         e.printStackTrace();
      }
   }

   @Override
   public void applyChange(SymmetricKey key)
   throws ConnectionError
   {
      try
      {
         // A SerializationException is swallowed; the assert records that the folder is expected
         // to still be locked then.
         getMelveNex().unlockWithPowerKey(this, key);
      }
      catch (SerializationException failed)
      {
         assert isLocked();
         // silent
      }
   }
   
   /**
    * Unlock the folder keys with a password
    * @param sharedKey
    */
   public final void applyPassword(SymmetricKey sharedKey) throws ConnectionError
   {
      try
      {
         // Only folders that still have a password can use it; otherwise a ConnectionError reports
         // that the password is gone.
         if (getMelveNex().hasPassword())
            getMelveNex().unlockWithPassword(this, sharedKey);
         else
            throw new ConnectionError("no password any more", this);
      }
      catch (SerializationException failed)
      {
         assert isLocked();
         // silent
      }
   }
   
   /**
    * Load whole public folder.
    * @throws ConnectionError 
    */
   public void loadPublicFolder() throws ConnectionError
   {
      // Only a LinkedMelveNex holding an access key can load publicly. It returns after the unlock
      // attempt, even if that attempt threw a SerializationException, and every other handler gets
      // a ConnectionError.
      MelveNex keys = getMelveNex();
      if (keys instanceof LinkedMelveNex)
      {
         LinkedMelveNex accessor = (LinkedMelveNex) keys;
         if (accessor.hasAccessKey())
         {
            try
            {
               accessor.unlock(this);
            }
            catch (SerializationException failed)
            {
               assert isLocked();
               // silent
            }
            return;
         }
      }

      throw new ConnectionError("Folder is not public", this);
   }

   @Override
   public void copyIfNotDecrypted(Element original) throws ConnectionError
   {
      assert !original.isLocked();
      // Precondition: original is unlocked. The order tried is the original's own key, then an
      // existing parent key, then the original's parent key as meta key, and finally the inherited
      // behaviour.
      if (!isReadable())
      {
         // The cast means original must be an EncryptedFolder, or ClassCastException is thrown.
         EncryptedFolder other = (EncryptedFolder) original;
         if (original.isReadable())
            applyChange(other.getMelveNex().getOwnKey());
         else if (getMelveNex().getParentKey() != null)
         {
            assert isLocked();
            try
            {
               assert getMelveNex().getKey() != null;
            }
            catch (CryptoException ex)
            {
               throw new BaseRuntimeException(ex);
            }
         }
         else if (other.getMelveNex().getParentKey() != null)
         {
            try
            {
               // Uses the original's parent key as this folder's meta key; a
               // SerializationException leaves this folder locked.
               getMelveNex().setMetaKey(this, other.getMelveNex().getParentKey());
            }
            catch (SerializationException impossible)
            {
               assert isLocked();
            }
         }
         else
         {
            // The last resort expects this to be a NodeAccessor; the assert message names both
            // folders.
            assert this instanceof NodeAccessor : "Could not unlock " + this + " with " + other;
            super.copyIfNotDecrypted(original);
         }
      }
   }

   public final void unlockWithSecret(PrivateKey key1)
   {
      try
      {
         // Unlocks with a private key; a SerializationException is swallowed and leaves the folder
         // locked.
         getMelveNex().unlockWithSecret(this, key1);
      }
      catch (SerializationException ex)
      {
         assert isLocked();
         // silent
      }
   }
   
   /**
    * @param key Meta key
    * @throws ConnectionError 
    */
   public final void setPassword(SymmetricKey key)
   throws ConnectionError
   {
      // Does nothing when isLocked() is false.
      if (isLocked())
      {
         try
         {
            // Sets the key through setMetaKey; a SerializationException is swallowed.
            getMelveNex().setMetaKey(this, key);
         }
         catch (SerializationException failed)
         {
            assert isLocked();
            // silent
         }
      }
   }
   
   /**
    * Checks whether the key is accepted by this folder
    * @param key Element key
    * @return true if the key is accepted
    */
   @Override
   public final boolean accepts(ElementKey key)
   {
      boolean ans = true;
      MelveNex meta = getMelveNex();
      // For example, a type-15 key with a clearance list but no matching entry is accepted only if
      // the user's node state tracks it. With no list at all, it is rejected only when the handler
      // has no own key and the key is untracked. Types 25 and 27 need an own key.
      switch (key.getTypeCode())
      {
      case 0:
         // A zero type code is treated as impossible and raises an unchecked exception.
         throw new RuntimeException("should not occur");
      case 15:
      case 16:
      case 17:
      case 18:
      case 26:
      {
         ClearanceManager cm = getSession().getClearanceManager();
         ClearanceList list = cm.getFolder(key);
         if (list != null)
         {
            // read clearance list
            if (cm.findEntry(list.getEntries()) == null)
               ans = cm.nodeState(getUser()).isTracked(key);
         }
         else if (meta.getOwnKey() == null)
            ans = cm.nodeState(getUser()).isTracked(key);
         break;
      }
      case 25:
      case 27:
         if (meta.getOwnKey() == null)
            ans = false;
         break;
      default:
         ans = super.accepts(key);
         break;
      }
      return ans;
   }
   
   @Override
   public void afterDecrypt()
   {
      super.afterDecrypt();
      // Compares by reference with the NOT_FOUND constant and logs a fresh exception so the stack
      // trace shows the caller.
      if (this.getFileName() == FileName.NOT_FOUND)
         logger.error("WB-643 null name found", new Exception());
   }

   @Override
   public byte getType3()
   {
      return 10;
   }

   @Override
   public final SyncOperation getSyncOperation()
   {
      return getStorage2();
   }

   @Override
   public SyncOperation getStorage2()
   {
      // Builds a new SyncOperation on every call.
      return new SyncOperation(this, getMelveNex());
   }
   
   /**
    * Children must check own status (clearance-related)
    * @param meta
    * @throws WrappedCacheException
    * @throws ElementException
    */
   public final void notifyChildren(MetaProvider meta)
   throws WrappedCacheException, ElementException
   {
      // Each codeSetA child is cast to EncryptedFolder; a child of another class fails with
      // ClassCastException.
      for (Element child : loadChildren(meta, CodeSets.codeSetA))
         ((EncryptedFolder) child).updateChildren(meta, this.getMelveNex());
   }

   /**
    * Update handler and connect to actual parent and propagates notification
    * @param meta Provider
    * @param handler Parent data
    * @throws WrappedCacheException
    * @throws ElementException
    */
   public final void updateChildren(MetaProvider meta, MetaBase handler)
   throws WrappedCacheException, ElementException
   {
      // check/relink table
      this.getMelveNex().verifyParent(this.key, handler);

      for (Element child : loadChildren(meta, CodeSets.codeSetA))
         ((EncryptedFolder) child).updateChildren(meta, this.getMelveNex());
   }
   
   public void inheritFrom(MetaProvider meta)
   throws WrappedCacheException, ElementException
   {
      // Fetches this folder's stored counterpart, then checks readability with that counterpart's
      // key and handler.
      FileNode x = (FileNode) meta.getMeta(getKeyPair());
      assert x.isReadable() || this.getMelveNex().hasParent();
      checkReadable(meta, x.key, x.getHandler());
   }
   
   @Override
   public void checkReadable(MetaProvider meta, SymmetricKey key, MetaBase handler)
   throws WrappedCacheException, ElementException
   {
      // Precondition: this folder is already readable.
      assert isReadable() : toString();
      super.checkReadable(meta, key, handler);

      // check/relink table
      this.getMelveNex().verifyParent(this.key, handler);

      // A business group walks child keys, skipping those accepts rejects; other folders load
      // codeSetD children directly. Either way each child gets the parent key and this folder's
      // handler.
      if (this.isBusinessGroup())
      {
         for (ElementKey nodeKey: collectChildren(true, meta, CodeSets.codeSetD))
            if (accepts(nodeKey))
               meta.getMeta(new KeyPair(getUser(), nodeKey)).checkReadable(meta, key, getMelveNex());
      }
      else
      {
         for (Element child : loadChildren(meta, CodeSets.codeSetD))
            child.checkReadable(meta, key, this.getMelveNex());
      }

      // A live public folder must be tracked in its user's node state, or the cache is reported
      // inconsistent.
      if (this.isPublic() && !this.isDeleted() && !getSession().getClearanceManager().nodeState(getUser()).isTracked(nodeKey))
         throw new WrappedCacheException("Item " + this + " is public but it should not");
   }
   
   /**
    * @param meta Provider
    * @param only01 Accepted keys
    * @param only10 Rejected keys
    * @throws ElementException
    * @see Element#findKey(MetaProvider, Set, Set)
    */
   @Override
   public final ElementKey findKey(MetaProvider meta, Set<ElementKey> only01, Set<ElementKey> only10)
   throws ElementException
   {
      // Inaccessible folders add nothing. Results go only into the two sets, and the method always
      // returns null.
      if (isAccessible(meta))
      {
         super.findKey(meta, only01, only10);
         only01.add(nodeKey);

         // legacy element
         if (legacyKeyPair != null && !getSlots().containsKey((byte) 37))
            only01.add(legacyKeyPair.getElement());
         
         ChainedCollection<ElementKey> chain = new ChainedCollection<ElementKey>();
         if (this instanceof FileNode)
         {
            FileNode x = (FileNode) this;
            if(x.isBusinessGroup())
            {
               chain.addAll(x.collectChildren(true, meta, null));
            }
         }
         chain.addAll(this.getMemberList());

         // exclude contents
         HashSet<ElementKey> hide = new HashSet<ElementKey>();
         // Type-15 children are always hidden, and type-18 children are hidden too while the
         // handler is unmodified.
         hide.addAll(collectChildren(true, meta, (byte) 15));
         if (!getMelveNex().isModified())
            hide.addAll(collectChildren(true, meta, (byte) 18));

         // build decision table
         for (ElementKey key: chain)
         {
            if (hide.contains(key))
               ;
            else if (key.isTypeP())
               only10.add(key);
            else if (key.getTypeCode() != 22)
               only01.add(key);
         }
      }
      return null;
   }

   /**
    * Creates the node, regenerating the files key and rekeying file children when modified.
    */
   @Override
   public SymmetricKey createNode(MetaProvider meta)
   throws ElementException
   {
      // generate folder key
      super.createNode(meta);
      
      // regenerate file key and rekey contents on first save
      if (getMelveNex().isModified())
      {
         // The old files key must be saved before regeneration, because the cache reload below
         // needs both the old key and the new one.
         SymmetricKey existingKey = getMelveNex().getFilesKey();
         // revoke old files key, generate new one
         getMelveNex().regenerateFilesKey();

         for (ElementKey childKey : collectChildren(true, meta, (byte) 18))
         {
            try
            {
               ((VersionedEntry) meta.getMeta(new KeyPair(getUser(), childKey))).verifyKey(
                  key, getMelveNex().getFilesKey());
            }
            catch (ElementDeletedException unlikely)
            {
            }
         }

         if (keyCache != null)
            keyCache.reload(existingKey, getMelveNex().getFilesKey());
      }
      
      // The returned key comes from the handler with no parent handler and is also stored on the
      // element.
      SymmetricKey ans = getMelveNex().resolveChild((MelveNex) null, key);
      setKey(ans);
      
      // migrate element information
      if (legacyKeyPair != null)
      {
         // The legacy pair moves into the slots once, then is cleared so it is not added again.
         addEntry(legacyKeyPair.getElement());
         legacyKeyPair = null;
      }
      
      // force folder inheritance in child folder slots
      for (Element x : this.getSlots().mapChildren(meta, new ExpectedErrorHandler(this), this, CodeSets.codeSetD))
         x.verifyKey(this.key, this.getMelveNex().getFilesKey());
      
      return ans;
   }
   
   /**
    * Force interpretation
    * @param key Unique key by type
    */
   public final void addEntry(ElementKey key)
   {
      // The legacy pair is cleared even when the duplicate check below throws.
      this.legacyKeyPair = null;
      // Each type code may hold only one slot child, and a second one raises an exception naming
      // both keys.
      if (this.getSlots().getChild(key.getTypeCode()) != null)
      {
         ElementKey exists = this.getSlots().getChild(key.getTypeCode());
         throw new RuntimeException(exists + " " + key);
      }

      this.getSlots().addChild(key);
   }

   /**
    * @return Associated legacy data
    */
   public final KeyPair[] getKeyPairs()
   {
      return keyPairs;
   }
   
   /**
    * @param link Add legacy keypair
    */
   public final void addLink(KeyPair link)
   {
      // The first link creates a one-element array; later links go through addIfAbsent with a
      // buffer one slot longer.
      if (this.keyPairs == null)
         this.keyPairs = new KeyPair[] { link };
      else
         this.keyPairs = ArrayUtils.addIfAbsent(this.keyPairs, link, new KeyPair[this.keyPairs.length + 1]);
   }
   
   /**
    * @param list Exclude from tracking list
    */
   public final void removeLinks(List<KeyPair> list)
   {
      // Nothing happens for a null or empty list, or when there is no removed list; each removal
      // passes a buffer one slot shorter.
      if (list != null && list.size() > 0)
      {
         if (this.removedKeyPairs != null && removedKeyPairs.length > 0)
         {
            for (KeyPair link: list)
            {
               this.removedKeyPairs = ArrayUtils.removeElementOrNull(
                  this.removedKeyPairs, link,
                  new KeyPair[this.removedKeyPairs.length - 1]);
               // A null result means the removed list is exhausted, so the loop stops before
               // indexing it again.
               if (this.removedKeyPairs == null)
                  break;
            }
         }
      }
   }
   
   /**
    * Moves the given link from the active list to the removed list.
    * @param obsolete Do not save more
    * @return true if a changed was made
    */
   public final boolean retireLink(KeyPair obsolete)
   {
      if (keyPairs != null && keyPairs.length > 0)
      {
         int size = keyPairs.length;
         // Removal is detected by the length change. For example, [a,b] minus a gives [b]; [a]
         // minus a gives null. Both record a in the removed list and return true, while a pair not
         // present leaves the length unchanged and returns false.
         keyPairs = ArrayUtils.removeElementOrNull(
            keyPairs, obsolete,
            new KeyPair[size - 1]);

         if (keyPairs == null || size != keyPairs.length)
         {
            if (removedKeyPairs == null)
               removedKeyPairs = new KeyPair[] { obsolete };
            else
               removedKeyPairs = ArrayUtils.addIfAbsent(
                  removedKeyPairs, obsolete,
                  new KeyPair[removedKeyPairs.length + 1]);
            return true;
         }
      }
      return false;
   }
   
   /**
    * Copies the element together with a copy of its key cache.
    */
   public EncryptedFolder copyWithCache()
   {
      // The cast relies on the inherited copy producing an EncryptedFolder.
      EncryptedFolder ans = (EncryptedFolder) super.copy();
      if (keyCache != null)
         ans.keyCache = keyCache.copy();
      return ans;
   }
   
   @Override
   public FolderIndex getStorage()
   {
      // No folder index is kept at this level.
      return null;
   }
   
   @Override
   public void attachNode(FileName name, ElementKey child)
   {
      throw new RuntimeException("not supported on this level");
   }

   @Override
   public void detachNode(ElementKey child)
   {
      throw new RuntimeException("not supported on this level");
   }
   
public EncryptedFolder()
{
}

@Override
public short getTypeId()
{
  // Identifies this class in serialized form.
  return (short) 2;
}

@Override
public int readFields(final ByteBuffer buf)
{
  // The inherited fields are read first, then a single count byte. Each following field carries a
  // size and an int id, and finishField uses the recorded start position and size after each one.
  int totalSize = super.readFields(buf);
  int written = 0;
  byte fieldCount = buf.get();
  while (written < fieldCount)
  {
    int fieldSize = Serializer.readFieldSize(buf);
    int fieldId = buf.getInt();
    int reload = buf.position();
    switch (fieldId)
    {
      case -6097342:
      {
        int n = Serializer.readCount(buf);
        keyPairs = new KeyPair[n];
        for (int i = 0; i < n; ++i)
        {
          KeyPair tmp = KeyPair.read(buf);
          keyPairs[i] = tmp;
        }
        break;
      }
      case 743936957:
      {
        KeyPair tmp = KeyPair.read(buf);
        legacyKeyPair = tmp;
        break;
      }
      case 1834176728:
      {
        unlocked = Serializer.readBoolean(buf);
        break;
      }
      case 1985477031:
      {
        int n = Serializer.readCount(buf);
        removedKeyPairs = new KeyPair[n];
        for (int i = 0; i < n; ++i)
        {
          KeyPair tmp = KeyPair.read(buf);
          removedKeyPairs[i] = tmp;
        }
        break;
      }
      case 102977465:
      {
        FolderNode tmp = FolderNode.read(buf);
        keyCache = tmp;
        break;
      }
      default:
        // Unknown ids are handed to addExtraField instead of failing the read.
        addExtraField(buf, fieldSize, fieldId, totalSize);
        break;
    }
    finishField(buf, reload, fieldSize, fieldId);
    ++written;
  }
  // The added one accounts for the field-count byte read above.
  return totalSize + 1;
}

@Override
public int computeLength(final ByteBuffer buf, final ByteBuffer dynBuf)
{
  int written = 0;
  int fieldCount = 0;
  int length = super.computeLength(buf, dynBuf);
  // Length placeholders are reserved in both buffers and patched at the end once the field counts
  // are known.
  int lengthSizeOffset = writeLengthPlaceholder(buf);
  int count2Offset = writeLengthPlaceholder(dynBuf);
  // fieldCount counts fields in buf (cache and unlocked), and written counts fields in dynBuf
  // (legacy pair and both link arrays). For example, a cache, no legacy pair, two key pairs and no
  // removed pairs give fieldCount 2 and written 1.
  if (legacyKeyPair != null)
  {
    ++written;
    int fieldTotalSize = writeHeaderPlaceholder(dynBuf, 743936957);
    legacyKeyPair.write(dynBuf);
    patchLength(dynBuf, fieldTotalSize);
  }
  if (keyCache != null)
  {
    ++fieldCount;
    int fieldTotalSize = writeHeaderPlaceholder(buf, 102977465);
    keyCache.write(buf);
    patchLength(buf, fieldTotalSize);
  }
  // The unlocked flag is always written, so fieldCount is at least one; it is captured as a byte
  // after the last buf field.
  ++fieldCount;
  byte fieldCountByte = (byte) fieldCount;
  int fieldTotalSize = writeHeaderPlaceholder(buf, 1834176728);
  Serializer.writeBoolean(unlocked, buf);
  patchLength(buf, fieldTotalSize);
  if (keyPairs != null)
  {
    ++written;
    int fieldTotalSize2 = writeHeaderPlaceholder(dynBuf, -6097342);
    Serializer.writeCount(keyPairs.length, dynBuf);
    for (KeyPair value : keyPairs)
    {
      value.write(dynBuf);
    }
    patchLength(dynBuf, fieldTotalSize2);
  }
  if (removedKeyPairs != null)
  {
    ++written;
    int fieldTotalSize2 = writeHeaderPlaceholder(dynBuf, 1985477031);
    Serializer.writeCount(removedKeyPairs.length, dynBuf);
    for (KeyPair value : removedKeyPairs)
    {
      value.write(dynBuf);
    }
    patchLength(dynBuf, fieldTotalSize2);
  }
  // Patches each buffer's group header with its own field count and placeholder offset.
  writeFieldGroup(buf, fieldCountByte, lengthSizeOffset, length);
  writeField(dynBuf, (byte) written, count2Offset, length);
  // One byte beyond the super length, matching readFields.
  return length + 1;
}
}
