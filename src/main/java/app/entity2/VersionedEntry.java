/*
 * Keeps a file entry's content versions: a current ref, an optional pending ref, older versions in
 * a history set, and legacy chunk ranges, with a generation counter that is bumped on content
 * changes. Mutating methods take a ChangeSet, hand released content to it through addContent, and
 * then call syncRefs, which checks the reference pieces when assertions are on. initialize and
 * setPending require empty slots, so storeVersion and rebuildFor clear current and pending first.
 * Keys come from the parent EncryptedFolder, and fields round-trip by tag through readFields and
 * computeLength.
 */
package app.entity2;

import lombok.SneakyThrows;
import errors.ConnectionError;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.FileName;
import app.access.FileTypes;
import app.access.KeyPair;
import app.access.LoginName;
import app.codec2.Serializer;
import app.conflict.ItemConflictException;
import app.entity.Element;
import app.melvenex.LinkMeta;
import app.melvenex.MetaBase;
import app.meta.api.MetaProvider;
import app.metadata.ChunkSet;
import app.policy.KeyedSelector;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import app.state.SubsetFilter;
import app.transaction.LockSet;
import app.upload3.BlobRecord;
import app.upload3.ContentRecord;
import blobs.Piece;
import message2.ChangeSet;
import errors.CacheClosedException;
import errors.CacheLockedException;
import errors.ElementException;
import errors.WrappedCacheException;
import media.extras.Extras;
import ranges.ChunkedFile;
import ranges.RangeData;
import store.content.Content;
import store.content.ReferenceContent;
import sync.VersionedElement;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class VersionedEntry extends BaseEntry {

   /**
    * Checks written as "assertionsDisabled || cond" pass without testing cond when assertions are
    * off. With them on, a false cond throws AssertionError. KeyErrorHandler reads this field too.
    */
   static final boolean assertionsDisabled;
	static {
		// desiredAssertionStatus reports whether assertions are enabled for this class when it
		// initializes, so the flag is fixed for the whole run.
		assertionsDisabled = !VersionedEntry.class.desiredAssertionStatus();
	}

   /**
    * Legacy stored time; getTimestamp returns it only while chunks is non-null.
    */
   @Deprecated
   private long timestamp;
   /**
    * The live version. It is null before initialize and after indexesFor; then getCurrentRef
    * returns EmptyNodeHolder.EMPTY and getTimestamp returns 0.
    */
   private ContentRef current;
   /**
    * A waiting version. setPending fills it only when it is empty, and dropPending releases it
    * unless history still holds the same ref.
    */
   private ContentRef pendingRef;
   /**
    * Older versions. storeVersion creates it on first use, so null means no version was ever moved
    * into history.
    */
   private ChunkSet history;
   /**
    * Legacy ranges. While non-null, getTimestamp returns the timestamp field, getAllRefs appends
    * the current ref, and setOwner leaves the current time alone.
    */
   @Deprecated
   private RangeData[] chunks;
   /**
    * Counts content changes. initialize, setPending, setChunks and replaceRef each add one, and
    * new refs are stamped with the value after the bump.
    */
   private int generation;
   /**
    * Cached name, which getName fills on demand from the parent class.
    */
   private FileName name;

   /**
    * Starts from the parent's copy and gives the copy its own current, pending and history objects
    * through their copy methods, keeping null ones null. The other fields stay as super.copy left
    * them.
    */
   @Override
	public final VersionedElement copy(){
		VersionedEntry obj = (VersionedEntry) super.copy();

      if(null == current){
         obj.current = null;
      } else {
         obj.current = current.copy();
      }

      if(null == pendingRef){
         obj.pendingRef = null;
      } else {
         obj.pendingRef = pendingRef.copy();
      }

      if(null != history) {
         obj.history = history.copy();
      } else {
         obj.history = null;
      }

		return obj;
	}

	/**
	 * Forwards to the main constructor with the last two arguments swapped into its order.
	 */
	public VersionedEntry(EncryptedFolder f, LockSet set, FileName name, boolean defRead, SubsetFilter range) throws ItemConflictException {
		this(f, set, name, range, defRead);
	}

	@SneakyThrows(ConnectionError.class)
	public VersionedEntry(EncryptedFolder folder, LockSet set, FileName name, SubsetFilter range, boolean myFlag) throws ItemConflictException {
		// The entry key comes from the folder's keyForType, and the revision comes from the range
		// filter.
		super(folder.keyForType((byte) 0x12), folder, range.getRevision(), myFlag);

      // With assertions on, the folder must not be locked by the given lock set, or an
      // AssertionError carrying the folder is thrown.
      if(assertionsDisabled || !folder.isLockedBy(set)){
         if(null == name) {
            // A null name is logged with a stack trace but is still stored.
            LOG.warn("WB-643 null name found", new Exception());
         }
         this.name = name;
         // The handler pairs this entry's key with the folder storage's files key. A
         // ConnectionError from getStorageStrict passes through undeclared via SneakyThrows.
         handler = new LinkMeta(key, folder.getStorageStrict().getFilesKey());
      } else {
         throw new AssertionError(folder);
      }
	}

	/**
	 * Stamps the current version with the owner's time only while no legacy chunks are set and a
	 * current version exists.
	 */
	@Override
	public final void setOwner(LoginName owner, ElementKey key, long stamp) {
      super.setOwner(owner, key, stamp);
      if(null == chunks && current != null){
         current.setTime(stamp);
      }
   }

	/**
	 * Each call counts as one content change. Callers in this class pass null chunks and the
	 * content size, so getTimestamp then reads the size directly.
	 */
	public final void setChunks(RangeData[] chunks, long timestamp) {
      generation = generation + 1;
      this.chunks = chunks;
      this.timestamp = timestamp;
   }

	public final int getGeneration() {
      return generation;
   }

	/**
	 * Returns null when no chunks are set. Otherwise it fills a new array of the same length with
	 * each element's copy().
	 */
	public final RangeData[] copyChunks(){
      if(null == chunks){
         return null;
      } else {
         RangeData[] copy = new RangeData[chunks.length];
         int f = 0;
         while(f < copy.length){
            copy[f] = chunks[f].copy();
            f += 1;
         }
         return copy;
      }
   }


	/**
	 * Missing chunks become an empty array. Otherwise the stored array itself goes into the
	 * ChunkedFile, together with timestamp, weight and generation.
	 */
	public final ChunkedFile initialize(long blockSize) {
      RangeData[] newChunks;

      if (chunks == null) {
         newChunks = new RangeData[0];
      } else {
         newChunks = chunks;
      }

      return new ChunkedFile(blockSize, getTimestamp(), getWeight(), generation, newChunks);
   }

	/**
	 * Turns the two refusal exceptions of isRemovable into false, so callers get a plain yes or
	 * no.
	 */
	public final boolean canBeRemoved(){
      boolean z;

      try {
         z = isRemovable();
      } catch (CacheLockedException e){
         z = false;
      } catch (CacheClosedException e){
         z = false;
      }

      return z;
   }

	/**
	 * An unreadable entry fails with WrappedCacheException before the handler verifies the parent
	 * against b.
	 */
	@Override
	public final void checkReadable(MetaProvider provider, SymmetricKey props, MetaBase b) throws WrappedCacheException {
      if(!isReadable()){
         throw new WrappedCacheException("Element " + this + " is not readable");
      } else {
         getHandler().verifyParent(key, b);
      }
   }

	/**
	 * Returns true if the parent class says so, and false for public entries. Otherwise it asks
	 * the parent folder, looked up by user and parent key, whether its storage holds a signing
	 * key. Any ElementException along the way yields false.
	 */
	@Override
	public final boolean isEncryptedFor(MetaProvider provider) {
      try {
         if (super.isEncryptedFor(provider)) {
            return true;
         } else if (isPublic()){
            return false;
         } else {
            try {
               return ((EncryptedFolder) provider.getMeta(new KeyPair(getUser(), getParentKey()))).getStorageStrict().hasSigningKey();
            } catch (ElementException e){

            }
         }
      } catch (ElementException e){

      }
      return false;
   }

	/**
	 * Returns true when a held version points at ch and reports a change. For current, that is
	 * unmark or setMarked(false) reporting a change; for pending, its unmark; for history, being
	 * marked for ch.
	 */
	public final boolean references(Content ch) {
      boolean z = false;

      if(current != null && current.getContent().equals(ch)) {
         boolean released = false;

         if(current.unmark()){
            released = true;
         }

         // The non-short-circuit | makes setMarked(false) run even when unmark already returned
         // true.
         z = released | setMarked(false);
      }


      if(pendingRef != null){
         if(pendingRef.getContent().equals(ch)){
            if(pendingRef.unmark()){
               z = true;
            }
         }
      }

      if(history != null){
         if(history.isMarkedFor(ch)){
            z = true;
         }
      }


      return z;
   }

	/** Marks whether a comment was posted on this entry's current version. */
	public final void setCommented(boolean commented) {
		setFlag((byte) 4, commented);
	}

	/**
	 * Throws CacheLockedException for a read-only entry, or when the current version or any
	 * history version is locked for this user. Throws CacheClosedException when the entry is
	 * marked. Otherwise it returns true only if the current version is deletable.
	 */
	public final boolean isRemovable() throws CacheClosedException, CacheLockedException{
      boolean z = false;

      if(isReadOnly()){
         throw new CacheLockedException();
      } else if (isMarked()) {
         throw new CacheClosedException();
      } else {
         MetaProvider ctx = getMetaProvider();
         if(current.isLockedFor(ctx, getUser())){
            throw new CacheLockedException();
         } else {
            if(history != null) {
               for(ContentRef key : history.getChunks()){
                  if(key.isLockedFor(ctx, getUser())){
                     throw new CacheLockedException();
                  }
               }
            }

            if(null != current && current.isDeletable()){
               z = true;
            }
         }
      }

      return z;
   }


   /**
    * Moves the current version into history. oldCurrent is kept before indexesFor nulls current,
    * and a type-3 record is then built from it. If that record's content is empty, the content
    * goes to the change set; otherwise the record is bound to user, poster and weight and added to
    * history with stamp and timestamp. Pending is dropped afterwards, so the entry ends with
    * neither current nor pending.
    */
   public final void storeVersion(ChangeSet set, long timestamp, boolean onlyCurrent, KeyedSelector selector) {
      if(assertionsDisabled || set != null){
         ContentRef oldCurrent = current;
         indexesFor(onlyCurrent);
         ContentRef ref = ContentRecord.createFor(oldCurrent, true).createRecord(set, getKeyPair(), -1, selector, (byte) 3);

         // With assertions on, a reference-backed old version must keep the same piece in its new
         // record.
         if(oldCurrent.getContent() instanceof ReferenceContent && !assertionsDisabled && !((ReferenceContent) oldCurrent.getContent()).toPair().equals(((ReferenceContent) ref.getContent()).toPair())){
            throw new AssertionError();
         }

         if(ref.getContent().getSize() == 0){
            set.addContent(ref.getContent(), getKeyPair(), selector);
         } else {
            ref.bind(getUser(), getPoster(), getWeight());
            if(null == history){
               history = new ChunkSet();
            }
            history.add(ref, stamp, timestamp);
         }

         dropPending(set, selector);
         syncRefs();
      } else {
         throw new AssertionError();
      }

   }

	// clears all slot types, or only those not in the kept list, then drops the current content
	private void indexesFor(boolean onlyCurrent){
      byte[] types;
      int i;
      if(onlyCurrent){
         types = CodeSets.ALL_TYPES;
         i = 0;
         while(i < types.length){
            getSlots().removeAllByKey(types[i]);
            i += 1;
         }
      } else {
         types = CodeSets.ALL_TYPES;
         i = 0;

         while(i < types.length){
            byte type = types[i];
            boolean valid = true;
            byte[] invalid = CodeSets.KEPT_TYPES;

            // Linear scan of KEPT_TYPES; a match marks the type as kept and stops the scan.
            int j = 0;
            while(j < invalid.length){
               if(invalid[j] == type){
                  valid = false;
                  break;
               }
               j += 1;
            }

            if(valid) {
               getSlots().removeAllByKey(type);
            }

            i += 1;
         }
      }
      // Clearing current here is what allows a later initialize, which demands an empty current,
      // in rebuildFor and after storeVersion.
      payload = null;
      current = null;
   }

	/**
	 * Without chunks, only the history refs are returned, or an empty array. With chunks, the
	 * current ref (EMPTY if there is none) is appended after history. Example: two history refs
	 * give a three-element array with current at index 2.
	 */
	public final ContentRef[] getAllRefs(){
      ContentRef[] refs;

      if(null == chunks){
         if(null == history){
            refs =  new ContentRef[0];
         } else {
            refs = history.getChunks();
         }
      } else {
         ContentRef ref = getCurrentRef();

         if(null == history){
            ContentRef[] items = new ContentRef[1];
            items[0] = ref;
            refs = items;
         } else {
            ContentRef[] historyRef = history.getChunks();
            ContentRef[] items = new ContentRef[1 + historyRef.length];

            System.arraycopy(historyRef, 0, items, 0, historyRef.length);
            items[historyRef.length] = ref;
            refs = items;
         }
      }

      return refs;
   }

	/**
	 * Repairs the entry after the contents in missing vanished. A missing current is cleared along
	 * with its pending, and missing versions leave history. If no current remains, the newest
	 * history version is taken out of history and reinstalled as current.
	 */
	public final void rebuildFor(ChangeSet set, ArrayList<Content> missing, KeyedSelector selector){
      Content key = current.getContent();

      if(missing.contains(key)){
         indexesFor(true);
         dropPending(set, selector);
      }

      if(null != history){
         // stamp is read before removeAll, and that earlier value is passed when the promoted
         // version is removed from history.
         long oldStamp = stamp;
         history.removeAll(missing, stamp);

         if(current == null && history.hasChunks()){
            ContentRef ref = history.last();
            history.removeKey(ref.getContent(), oldStamp);

            if(!assertionsDisabled && null == ref){
               throw new AssertionError();
            }

            set.setState(selector.getCurrent());
            // The preconditions of initialize hold here, because current can only be null after
            // the indexesFor and dropPending branch above.
            initialize(set, null, ref.getSourceKey(), selector, ContentRecord.createFor(ref, true), null, null);
         }
      }

      // With assertions on, the entry must end with a current version; otherwise the error lists
      // the old current, the history and the missing contents.
      if(assertionsDisabled || current != null){
         super.clearReadOnly();
         syncRefs();
      } else {
         throw new AssertionError("Bug 6446 on " + getKeyPair() + ", current was " + key + ", history: " + history + ", missing: " + missing);
      }
   }

   /**
    * With assertions on, both current and pending must be empty. Example with generation starting
    * at 0 and a pending record: current is created at 1, pending at 2, and setChunks leaves 3. A
    * ChildLink is returned only when the selector reports a change, and then the user must be
    * active.
    */
   public final ChildLink initialize(ChangeSet set, LoginName name, ElementKey source, KeyedSelector selector, ContentRecord content, ContentRecord pending, Extras payload){
      ChildLink link = null;

      if(assertionsDisabled || (null == current && null == pendingRef)){
         generation = generation + 1;
         current = createRef(set, content, selector, (byte) 1);
         setOwner(name, source, current.getTime());
         setPending(set, pending, selector);
         // Clears the legacy chunks and stores the content size, so getTimestamp reads the size.
         setChunks(null, current.getContent().getSize());
         this.payload = payload;
         syncRefs();

         if(!selector.isUnchanged()){
            if(assertionsDisabled || getUser().isActive()){
               link = new ChildLink(this);
            } else {
               throw new AssertionError();
            }
         }

         return link;
      } else {
         throw new AssertionError();
      }
   }

	/**
	 * The Piece set is local and then dropped, so with assertions off the only lasting effect is
	 * history.removeDuplicates(). With assertions on, collectRef checks every reference piece.
	 */
	private void syncRefs(){
      int i;
      HashSet<Piece> hashes = new HashSet();

      collectRef(hashes, current);
      collectRef(hashes, pendingRef);

      if(null != history){
         history.removeDuplicates();
         ContentRef[] refs = history.getChunks();

         i = 0;
         while(i < refs.length){
            ContentRef ref = refs[i];
            collectRef(hashes, ref);
            i += 1;
         }
      }
   }

	/**
	 * Skips null refs and non-reference content. With assertions on, the piece's tag index must
	 * parse to this entry's key pair and must not already be in hashes, so one piece cannot back
	 * two versions.
	 */
	private void collectRef(HashSet<Piece> hashes, ContentRef content){
      if(null == content || !(content.getContent() instanceof ReferenceContent)) {
         return;
      } else {
         Piece piece = ((ReferenceContent) content.getContent()).toPair();
         if (!assertionsDisabled && !BlobRecord.parseHeader(piece.getTag().getIndex()).equals(getKeyPair())) {
            throw new AssertionError(piece + ", " + getKeyPair());
         } else {
            boolean added = hashes.add(piece);

            if (!assertionsDisabled && !added) {
               throw new AssertionError(hashes + " already contains " + piece);
            }
         }
      }
   }

	/**
	 * The generation is bumped even when old does not match current. On a match, the old content
	 * goes to the change set, a type-1 record becomes current at the new generation, and setChunks
	 * bumps the generation again. Returns null when there is no match or the selector is
	 * unchanged.
	 */
	public final ChildLink replaceRef(ChangeSet set, KeyedSelector selector, ContentRef old, BlobRecord record){
      ChildLink link = null;

      generation = generation + 1;
      if(current.getContent().equals(old.getContent())){
         set.addContent(current.getContent(), getKeyPair(), selector);
         current = record.createRecord(set, getKeyPair(), generation, selector, (byte) 1);
         setChunks(null, current.getContent().getSize());
         syncRefs();

         if(selector.isUnchanged()){
         } else {
            if(!assertionsDisabled && !getUser().isActive()){
               throw new AssertionError();
            }
            link = new ChildLink(this);
         }
      }

      return link;
   }

   /**
    * Pending content goes to the change set only if history does not also hold the ref, so content
    * still used by history is not handed over. syncRefs runs either way.
    */
   public final void dropPending(ChangeSet changes, KeyedSelector selector){
      if(this.pendingRef != null){
         if(this.history == null || !this.history.contains(pendingRef)){
            changes.addContent(pendingRef.getContent(), getKeyPair(), selector);
         }
         this.pendingRef = null;
      }
      syncRefs();
   }

   /**
    * With assertions on, an existing pending ref throws AssertionError. A null record leaves
    * pending empty and the generation unchanged.
    */
   public final void setPending(ChangeSet set, ContentRecord pending, KeyedSelector selector){
      if(assertionsDisabled || this.pendingRef == null){
         if(null != pending){
            generation = generation + 1;
            pendingRef = createRef(set, pending, selector, (byte) 2);
         }
         syncRefs();
      } else {
         throw new AssertionError();
      }
   }

   /**
    * Stamps the new ref with the current generation, so callers bump it first.
    */
   private ContentRef createRef(ChangeSet set, ContentRecord pending, KeyedSelector selector, byte type){
      return pending.createRecord(set, getKeyPair(), generation, selector, type);
   }

   /**
    * Returns current plus the history versions; unlike getBlocks, the pending ref is not included.
    */
   public final Set<ContentRef> getVersionRefs(){
      Set<ContentRef> m = new HashSet();

      if(this.current != null) {
         m.add(this.current);
      }

      if(this.history != null) {
         history.copyInto(m);
      }

      return m;
   }

	/**
	 * Gathers the content of current, pending and every history version; the set drops duplicates.
	 */
	public final Set<Content> getBlocks(){
      Set<Content> set = new HashSet();

      if(current != null) {
         set.add(current.getContent());
      }

      if(pendingRef != null) {
         set.add(pendingRef.getContent());
      }

      if(history != null){
         history.collectKeys(set);
      }


      return set;
   }

	/**
	 * Acts only when the entry is encrypted for the provider. It adds this element and its folder
	 * to nodes, sends members whose isTypeP is true to all, skips members with type code 22, adds
	 * the rest to nodes, and returns the folder key. Otherwise it returns null and leaves both
	 * sets untouched.
	 */
	@Override
	public final ElementKey findKey(MetaProvider provider, Set<ElementKey> nodes, Set<ElementKey> all){
      if(isEncryptedFor(provider)){
         nodes.add(elementKey);
         nodes.add(getFolderKey());

         for(ElementKey key : getMemberList()){
            if(key.isTypeP()){
               all.add(key);
            } else if(key.getTypeCode() != 22){
               nodes.add(key);
            }
         }

         return getFolderKey();
      } else {
         return null;
      }
   }

   /**
    * Derives this entry's key from the resolved parent folder's storage and stores it with setKey.
    * It then passes the key to each non-null child found in slots of type 32. KeyErrorHandler lets
    * deleted or never-existing children through.
    */
   @Override
   protected final SymmetricKey createNode(MetaProvider provider) throws ElementException {
      EncryptedFolder folder = (EncryptedFolder) provider.getMeta(new KeyPair(getUser(), getFolderKey()));
      folder.resolve(provider);

      SymmetricKey key = getHandler().resolveChild(folder.getStorageStrict(), this.key);
      setKey(key);

      for (Element file : getSlots().collectWithHandler(provider, this, getUser(), new KeyErrorHandler(this), new byte[] { 32 })) {
         if (file != null) {
            file.verifyKey(key, null);
         }
      }

      return key;
   }

   /**
    * With assertions on, the entry must be decrypted. It marks itself dirty and gives the handler
    * its own key together with newKey.
    */
   @Override
   public final void verifyKey(SymmetricKey oldKey, SymmetricKey newKey){
      if(assertionsDisabled || isDecrypted()){
         setDirty();
         getHandler().setKeys(key, newKey);
      } else {
         throw new AssertionError();
      }

   }

	/**
	 * Returns 0 with no current version, the stored timestamp while chunks are set, and otherwise
	 * the current content size; for example, a 4096-byte current with no chunks gives 4096.
	 */
	public final long getTimestamp(){
      return null == current ?  0 : (null != chunks ? timestamp : current.getContent().getSize());
	}

	/**
	 * Synchronized so the lazy fill happens under the lock. Only a non-null parent name is cached,
	 * and NOT_FOUND is returned while none exists.
	 */
	@Override
	public final synchronized FileName getName(){
      if(name == null){
         name = super.getFileName();
      }

		return name == null ? FileName.NOT_FOUND : name;
	}

	/** A file is found under its name (NOT_FOUND while it has none). */
	@Override
	public final FileName getFileName() {
		// Calls getName, which reads super.getFileName, so this override does not recurse.
		return getName();
	}

	@Override
	public final void setName(FileName name){
      // A null name is logged but still stored, after which getName may refill it from the parent
      // class.
      if(name == null){
         LOG.warn("WB-643 null name found", new Exception());
      }
		this.name = name;
	}

	@Override
	protected final void checkState(){
      super.checkState();

      // Warns only when both the name and the inherited pending field are null.
      if(name == null && pending == null){
         LOG.warn("WB-643 null name found", new Exception());
      }
	}


	/** A file has no listing of its own: a request on it shows the access its folder's record gives. */
	@Override
	protected final app.activity.Record decrypt(MetaProvider provider) throws ConnectionError, errors.EmptyRequestException {
		return getFolder().readRecord(provider);
	}

	public final EncryptedFolder getFolder(){
      return (EncryptedFolder) super.asNode();
   }

	public final ContentRef getPendingRef(){
      return pendingRef;
   }

	/**
	 * With all set, the newest history version is taken out on its own unless its time is listed
	 * in discardTimes. Otherwise, evictOldest (discardTimes null) or takeBefore picks the versions
	 * by stamp. Each removed ref's content goes to m. Example: with all true and discardTimes
	 * {100, 200}, a newest time of 300 removes only that version, while 200 falls through to
	 * takeBefore.
	 */
	public final void removeVersions(ChangeSet m, long[] discardTimes, KeyedSelector s, boolean all) {
      if(this.history != null && this.history.hasChunks()){

         ContentRef absolutelyKeep;

         if(all){
            absolutelyKeep = this.history.last();
            if(discardTimes != null){
               for(long t : discardTimes){
                  if(t == absolutelyKeep.getTime()){
                     absolutelyKeep = null;
                     break;
                  }
               }
            }
         } else {
            absolutelyKeep = null;
         }

         final Collection<ContentRef> oldRefs;

         if(absolutelyKeep != null){
            this.history.removeKey(absolutelyKeep.getContent(), 0);
            oldRefs = Collections.singletonList(absolutelyKeep);
            String message = "Removing most recent version: " + absolutelyKeep;
            LOG.warn(message);
         } else {
            oldRefs = discardTimes == null ? this.history.evictOldest(this.stamp) : this.history.takeBefore(this.stamp,  discardTimes);
         }


         for(ContentRef ref : oldRefs){
            m.addContent(ref.getContent(), getKeyPair(), s);
         }
      }
   }

   public final ContentRef getCurrentRef(){
      return current == null ? EmptyNodeHolder.EMPTY : current;
   }

   @Override
   public final byte getType3(){
      return FileTypes.typeOf(getName());
   }

   @Override
   public final short getTypeId(){
      return 1;
   }

   /**
    * Leaves every field at its default, and readFields can fill it from a buffer.
    */
   public VersionedEntry() {

   }

   /**
    * After the parent's fields, reads a one-byte count, then reads each field as type, int tag and
    * body. The switch matches the tags that computeLength writes, in any order, and unknown tags
    * go to addExtraField. readExtraField runs after every field with its start position.
    */
   @Override
   public final int readFields(ByteBuffer src) {
      int checkVal = super.readFields(src);
      byte subCount = src.get();
      for (int f = 0; f < subCount; f++) {
         int fieldType = Serializer.readFieldType(src);
         int semantics = src.getInt();
         int posStart = src.position();
         switch (semantics) {
            case 3530753:
               timestamp = Serializer.readLong(src);
               break;
            case 951530617:
               current = ContentRef.read(src);
               break;
            case -1383206285:
               pendingRef = ContentRef.read(src);
               break;
            case -133575103:
               generation = Serializer.readInt(src);
               break;
            case 926934164:
               history = (ChunkSet) BaseMessage.deserialize(src);
               break;
            case 106438728:
               // chunks is replaced by an array of exactly the stored count.
               int size = Serializer.readCount(src);
               chunks = new RangeData[size];
               for (int i = 0; i < size; i++) {
                  RangeData rd = RangeData.read(src);
                  chunks[i] = rd;
               }
               break;
            case 3373707:
               name = FileName.fromBuffer(src);
               break;
            default:
               addExtraField(src, fieldType, semantics, checkVal);
               break;
         }
         readExtraField(src, posStart, fieldType, semantics);
      }
      return checkVal + 1;
   }

   /**
    * Writes this class's fields into refer, each with a tag header whose length is patched after
    * the body. generation and timestamp are always written and the others only when non-null, so
    * count ranges from 2 to 7 and fits the byte that readFields reads back.
    */
   @Override
   public final int computeLength(ByteBuffer out, ByteBuffer refer) {
      int parentIdPos = super.computeLength(out, refer);

      int lengthPos = writeLengthPlaceholder(out);
      int referot = writeLengthPlaceholder(refer);

      // number of fields written below
      byte count = 0;
      int fieldPos;
      if (current != null) {
         count += 1;
         fieldPos = writeHeaderPlaceholder(refer, 951530617);
         current.write(refer);
         patchLength(refer, fieldPos);
      }
      count += 1;
      fieldPos = writeHeaderPlaceholder(refer, -133575103);
      Serializer.write(generation, refer);
      patchLength(refer, fieldPos);
      if (history != null) {
         count += 1;
         fieldPos = writeHeaderPlaceholder(refer, 926934164);
         history.toBytes(refer);
         patchLength(refer, fieldPos);
      }
      if (name != null) {
         count += 1;
         fieldPos = writeHeaderPlaceholder(refer, 3373707);
         name.toBytes(refer);
         patchLength(refer, fieldPos);
      }

      if (chunks != null) {
         count += 1;
         fieldPos = writeHeaderPlaceholder(refer, 106438728);
         Serializer.writeCount(chunks.length, refer);
         for (RangeData rg : chunks) {
            rg.write(refer);
         }
         patchLength(refer, fieldPos);
      }
      if (pendingRef != null) {
         count += 1;
         fieldPos = writeHeaderPlaceholder(refer, -1383206285);
         pendingRef.write(refer);
         patchLength(refer, fieldPos);
      }

      count += 1;
      fieldPos = writeHeaderPlaceholder(refer, 3530753);
      Serializer.write(timestamp, refer);
      patchLength(refer, fieldPos);

      writeFieldGroup(out, (byte) 0, lengthPos, parentIdPos);

      writeField(refer, count, referot, parentIdPos);
      return parentIdPos + 1;
   }


}
