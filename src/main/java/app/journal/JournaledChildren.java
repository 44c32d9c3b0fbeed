/*
 * Tracks the children of a folder element as a change journal laid over an array of consolidated
 * references, each of which names a SortedChangeIndex fetched through a MetaProvider. Mutators
 * such as insertChild, markChildDeleted, removeChild, removeDeletedChild and purgeChildren append
 * entries to the journal, refresh journalSize, adjust the childCount/notDeletedCount pair and drop
 * pendingChildren. Queries run through visitChildren or resolveChanges, where a journal entry for
 * a node hides that node's entries in the sorted indexes. merge adopts a later consolidation from
 * the on-disk copy, and readFields and computeLength serialize the fields by tag across two
 * buffers. Most methods assert that the element is readable first.
 */
package app.journal;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.KeyPair;
import app.activity.Provider;
import app.lock.request.CertHolder;
import serialization.ObjectSerializer;
import app.crypto.EncryptedPayload;
import messaging.delivery.Delivery;
import app.entity.Element;
import errors.NamedKeyExceptionC;
import errors.NamedKeyExceptionA;
import errors.ElementException;
import errors.NamedKeyExceptionB;
import events2.ElementEvent;
import app.entity2.FileNode;
import app.meta.api.MetaProvider;
import app.security.SymmetricKey;
import app.codec2.Serializer;
import sync.Mergeable;
import sync.VersionedElement;
import sys.ArrayUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JournaledChildren extends Element implements Mergeable{

	private static final Logger logger = LoggerFactory.getLogger(JournaledChildren.class);

	/** The consolidation stamp of a new instance, the lowest there is. */
	private static final int CCS_MAGIC = 0;

	/**
	 * childCount counts children that are present, including those marked deleted; notDeletedCount
	 * leaves the marked ones out, so childCount is expected to stay at or above it.
	 * decrementCounts clamps both at zero. consolidationStamp only moves forward, in merge.
	 */
	private int consolidationStamp, notDeletedCount, childCount;

	/**
	 * Holds additions, deleted marks (the isChildrenArray flag) and removals that take precedence
	 * over the sorted indexes for the same node.
	 */
	private ChangeJournal journal;

	private EncryptedPayload nameIndex;

	/**
	 * Must be ordered by ascending version, because findSortedChild binary-searches it; each node
	 * is resolved as a SortedChangeIndex under the key pair (owner, node).
	 */
	private VersionedRef[] sortedChildren;

	/**
	 * Read only by getKeyRef; every mutator drops it through clearPendingChildren, and merge takes
	 * it over from the on-disk copy.
	 */
	private VersionedRef[] pendingChildren;

	/**
	 * Mirrors journal.size(); every method that changes the journal resets it, and setKey asserts
	 * that the two still agree.
	 */
	private int journalSize;

	@Override
	public final boolean contentEquals(Element that) {
		final JournaledChildren thatJC = (JournaledChildren)that;
		return ArrayUtils.equalArrays(thatJC.sortedChildren, sortedChildren)
				&& thatJC.journal.size() == journal.size();
	}

	private VersionedRef[] clearPendingChildren() {
		// The finally block nulls the field after the old array has been chosen as the return
		// value; the callers shown ignore that value.
		try {
			return pendingChildren;
		} finally {
			pendingChildren = null;
		}
	}

	@Override
	public final VersionedElement merge(VersionedElement latest) {
		final JournaledChildren result = (JournaledChildren) super.merge(latest);
		final JournaledChildren ondisk = (JournaledChildren)latest;
		assert result.isReadable();


		// Only do any work if the on-disk version was consolidated later
		assert result.consolidationStamp <= ondisk.consolidationStamp;
		if (result.consolidationStamp < ondisk.consolidationStamp) {
			result.sortedChildren = ondisk.sortedChildren != null ?
					ondisk.sortedChildren.clone() : null;
			// This needs the old stamp, so the stamp is only overwritten afterwards.
			result.journal.consolidate(result.consolidationStamp, ondisk.journal);
			result.journalSize = result.journal.size();
			result.consolidationStamp = ondisk.consolidationStamp;
		}
		// Trim old versions up to the consolidation stamp
		result.journal.trimVersions(result.consolidationStamp);
		// The disk copy's array is assigned by reference, not cloned as sortedChildren is above.
		result.pendingChildren = ondisk.pendingChildren;

		return result;
	}


	/**
	 * Recomputes both counts from scratch by visiting every counted-type change, so any drift left
	 * by the incremental updates is discarded.
	 */
	public final void recountChildren(final MetaProvider mp) throws ElementException {
		assert isReadable() : this+" is not readable";

		assert(mp != null);
		// Fully recompute the counts of all children and of not deleted children
		final int[] childrenPair = new int[2];
		try {
			// addDeleted is true, so marked children reach the counter and are included in
			// childCount but not in notDeletedCount; an interrupt is rethrown unchecked.
			visitChildren(true, CodeSets.countedTypes, new ChildCounter(this, childrenPair), mp, false);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		childCount = childrenPair[0];
		notDeletedCount = childrenPair[1];
	}


	/**
	 * Adds a child under the given name to the journal.
	 * @param childKey
	 * @param childTime
	 * @throws NamedKeyExceptionA if the name already exists
	 */
	public final void insertChild(final ElementKey childKey, final long childTime) throws NamedKeyExceptionA{
		// The name of a child is its childTime.
		assert isReadable() : this+" is not readable";

		// If trying to insert a name that already exists then it will throw an exception

		try {
			// findChild returns the first live child at that time, from the journal or else the
			// sorted index; if this lookup throws ElementException, the duplicate check is skipped
			// and the child is still added.
			final ElementKey gotChild = findChild(getMetaProvider(), childTime);
			if(gotChild != null){
				throw new NamedKeyExceptionA("Trying to insert a child with a name, that already exists. " +
						"Child: "+childKey+"; Name: "+childTime+"; Journal: "+journal.toString(), gotChild);
			}
		}
		catch (ElementException vme) {}

		journal.addChildChange(childKey, childTime);
		journalSize = journal.size();

		// A new child is live, so both counts rise together.
		notDeletedCount++;
		childCount++;
		clearPendingChildren();

	}

	@Override
	public final void setKey(final SymmetricKey ck){
		super.setKey(ck);

		assert(journalSize == journal.size());

	}
	/**
	 * Searches sortedChildren first, then pendingChildren, by linear scan and returns null when
	 * neither holds the key; visitChildren uses it to key an index resolved through a Provider.
	 */
	public final SymmetricKey getKeyRef(final ElementKey childKey){
		if(sortedChildren != null){
			for(VersionedRef v : sortedChildren){
				if(v.node.equals(childKey)) return v.keyRef;
			}
		}
		if(pendingChildren != null){
			for(VersionedRef v : pendingChildren){
				if(v.node.equals(childKey)) return v.keyRef;
			}
		}
		return null;
	}


	@SneakyThrows
	private void decrementCounts(boolean wasDeleted) {

		assert isReadable() : this+" is not readable";

		if(!wasDeleted){
			notDeletedCount--;
			if(notDeletedCount < 0){
				final String msg = "Number of not deleted children is negative: "+notDeletedCount+", "+childCount+", "
						+getAccessLevel()+", "+getElementKey()+
						", "+journal.toString()+"@jordan";
				logger.error(msg, new Throwable());
				notDeletedCount = 0;
			}
		}
		childCount--;
		if(childCount < 0){
			final String msg = "Number of children is negative: "+notDeletedCount+", "+childCount+", "
					+getAccessLevel()+", "+getElementKey()+
					", "+journal.toString()+"@jordan";
			logger.error(msg, new Throwable());
			childCount = 0;
		}
	}


	/**
	 * Adds removal entries to the journal for the given child keys.
	 * @param mp
	 * @param childKeys
	 * @throws ElementException 
	 */
	public final void purgeChildren(MetaProvider mp, final ElementKey... childKeys) throws ElementException{
		assert isReadable() : this+" is not readable";

		HashSet<ElementKey> cSet = new HashSet<>(Arrays.asList(childKeys));
		for(ChangeKey ce : collectChanges(true, CodeSets.defaultTypes, mp)){
			final ElementKey ek = ce.getNode();
			if((cSet.contains(ek))){
				journal.addRemoval(ek, ce.getVersion());
				journalSize = journal.size();
				decrementCounts(ce.isChildrenArray());
			}
		}
		assert(childCount >= notDeletedCount);
		clearPendingChildren();
	}

	/**
	 * Returns the ChangeKeys in visit order: journal entries first, then sorted-index entries that
	 * the journal does not shadow. Types are passed through without the defaulting that
	 * collectChildKeys applies.
	 */
	private List<ChangeKey> collectChanges(boolean addDeleted, byte[] types, MetaProvider mp) throws ElementException {
		assert isReadable() : this+" is not readable";
		assert mp != null;
		final ArrayList<ChangeKey> result = new ArrayList<ChangeKey>();
		try {
			visitChildren(addDeleted, types, new ChildCollector(this, result), mp, false);
			return result;
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unfiltered node keys, meaning no Delivery is applied; an interrupt is rethrown unchecked.
	 */
	public final Collection<ElementKey> childKeys(final boolean addDeleted, final byte[] types, final MetaProvider mp) throws ElementException {
		assert isReadable() : this+" is not readable";

		try {
			return (collectChildKeys(null, addDeleted, types, mp, false));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Uses the element's own provider on the cached path and lets InterruptedException propagate
	 * to the caller.
	 */
	public final Collection<ElementKey> cachedDeliverableChildKeys(Delivery del, boolean addDeleted, byte[] types) throws ElementException, InterruptedException {
		return (collectChildKeys(del, addDeleted, types, getMetaProvider(), true));
	}

	public final Collection<ElementKey> deliverableChildKeys(final Delivery del, final boolean addDeleted,
			byte[] types, MetaProvider mp) throws ElementException {
		// Unlike the sibling queries, an unreadable element is reported as a checked
		// ElementException here instead of only by assertion.
		if (!isReadable()) {
			throw new ElementException("The element is not readable. ", this);
		}
		try {
			return collectChildKeys(del, addDeleted, types, mp, false);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private Collection<ElementKey> collectChildKeys
	(Delivery del, boolean addDeleted, byte[] types, MetaProvider mp, boolean useCache)
			throws ElementException, InterruptedException {

		assert isReadable() : this+" is not readable";

		// We need the child keys, filtered by the Delivery
		final ArrayList<ElementKey> result = new ArrayList<ElementKey>();

		// A null or empty type filter falls back to the default types.
		if(types == null || types.length == 0) types = CodeSets.defaultTypes;
		visitChildren(addDeleted, types, new FilteredChildCollector(this, del, result), mp, useCache);

		return result;
	}

	@Override
	@SneakyThrows(ElementException.class)
	public final ElementEvent createEvent(){
		return new ElementEvent(getLinkedParent(), this, app.access.ElementEvent.GENERAL);
	}

	@Override
	public final short getTypeId(){
		return 23;
	}

	private void visitChildren
	(boolean addDeleted, byte[] types, ChildVisitor result, MetaProvider mp, boolean useCache) throws ElementException, InterruptedException  {
		assert isReadable() : this+" is not readable";

		assert(mp != null);
		final Set<ElementKey> rec = new HashSet<ElementKey>();
		for(ChangeEntry ce : journal.changesMatching(types)){
			final ChangeKey ck = ce.key;
			rec.add(ck.getNode());
			if(!ce.isRemoval){
				if(!ck.isChildrenArray() || addDeleted) result.accept(ck);
			}
		}
		if(sortedChildren != null){

			for(VersionedRef v : sortedChildren){
				final SortedChangeIndex sce;
				// An activity Provider resolves the index directly
				if(mp instanceof Provider) {
					final Provider pm = (Provider)mp;
					final ElementKey childKey = v.node;
					sce = (SortedChangeIndex) pm.resolve(new KeyPair(getOwner(), childKey));
					sce.setKey(getKeyRef(childKey));
				} else {
					// useCache selects requestMetaSync with its flag set to true; otherwise
					// requestMeta is used, and neither path sets a key on the index.
					if(useCache) sce = (SortedChangeIndex) mp.requestMetaSync(this, new KeyPair(getOwner(), v.node), true);
					else sce = (SortedChangeIndex) mp.requestMeta(this, new KeyPair(getOwner(), v.node));
				}
				// The index applies the same type filter and the addDeleted choice itself.
				List<ChangeKey> childVisList = sce.entriesMatching(types, addDeleted);
				for(ChangeKey ce : childVisList){
					if(!rec.contains(ce.getNode())) result.accept(ce);
				}
			}
		}
	}


	/** Returns the sorted child with the greatest version not after childTime. */
	public final ElementKey findSortedChild(final long childTime){
		assert isReadable() : this+" is not readable";

		assert isReadable() : this+" is not readable";
		int index;
		if (sortedChildren == null) index = -1;
		else {
			// On a miss, binarySearch returns -(insertionPoint)-1, and the next line turns that
			// into insertionPoint-1, the last version below childTime. Example: versions [10, 20,
			// 30] with time 25 give -3, then index 1 (version 20); time 5 gives -1, then index -1,
			// which yields null; time 20 hits index 1 directly.
			index = Arrays.binarySearch(sortedChildren, Long.valueOf(childTime), new ChildKeyComparator(this));
			if(index < 0) index = (- index - 1 - 1);
		}
		return index < 0 ? null : sortedChildren[index].node;
	}

	/**
	 * Matches the exact version against journal entries only, skipping removals; the sorted
	 * indexes are not consulted.
	 */
	public final List<ChangeKey> changesAt(long childTime){
		final List<ChangeKey> result = new ArrayList<ChangeKey>();
		for(ChangeEntry je : allChanges()){
			if(je.key.getVersion() == childTime && !je.isRemoval) result.add(je.key);
		}
		return result;
	}

	/**
	 * Journal entries only, with no type filter passed; nothing from the sorted indexes is
	 * included.
	 */
	public final List<ChangeEntry> allChanges(){
		assert isReadable() : this+" is not readable";

		return(journal.changesMatching((byte[]) null));
	}


	/**
	 * Printing the contents of this NCA: ElementKey's and timestamps
	 * Also prints the consolidation stamp and the journal size
	 */
	@Override
	public String toString(){
		return super.toString()+"; latest consolidation stamp: "+consolidationStamp+"; "+"journalSize: "+journalSize;
	}

	public final String describeJournal(){
		return journal.toString();
	}

	/**
	 * Resolves the keys present at a time from the journal plus a caller-supplied index. Journal
	 * removals hide that node in the index, marked children are dropped unless addDeleted is set,
	 * and index nodes already in the result are skipped by a linear contains check.
	 */
	public final List<ElementKey> childKeysAt(long dateTimeMillis, SortedChangeIndex csca, boolean addDeleted) {
		assert isReadable() : this+" is not readable";

		final List<ChangeEntry> rList = journal.changesFor(dateTimeMillis);

		final Set<ElementKey> rec = new HashSet<ElementKey>();
		final List<ElementKey> result = new ArrayList<ElementKey>();

		for(ChangeEntry ce : rList){
			if(ce.isRemoval){
				rec.add(ce.key.getNode());
			}
			else{
				// Maybe we want only the not deleted and it is deleted
				if(!addDeleted && ce.key.isChildrenArray()) continue;
				result.add(ce.key.getNode());
			}
		}
		for(ChangeKey ce: csca.entriesFor(dateTimeMillis)){
			if(!rec.contains(ce.getNode()) && (addDeleted || !ce.isChildrenArray()) && (!result.contains(ce.getNode()))) result.add(ce.getNode());
		}
		return result;
	}

	/**
	 * Journal removals, and with addDeleted false also deleted marks, go into rec. With addDeleted
	 * false, the first live journal addition returns at once as an immutable one-element list, and
	 * the index is never read. Otherwise the index of the greatest sorted version not after time
	 * adds its unshadowed entries. Example: a removal of A followed by an addition of B at t
	 * returns [B].
	 */
	private List<ChangeKey> resolveChanges(MetaProvider mp, long time, boolean addDeleted, boolean useCache)
			throws ElementException, InterruptedException {
		assert isReadable() : this+" is not readable";
		final Set<ElementKey> rec = new HashSet<ElementKey>();
		List<ChangeKey> result = new ArrayList<ChangeKey>();

		List<ChangeEntry> rList = journal.changesFor(time);
		for(ChangeEntry ce : rList){
			if(ce.isRemoval){
				rec.add(ce.key.getNode());
			}
			else{
				if(ce.key.isChildrenArray() && !addDeleted) rec.add(ce.key.getNode());
				else {
					if(!addDeleted){
						result = Collections.singletonList(ce.key);
						return (result);
					}
					result.add(ce.key);
				}
			}
		}

		final ElementKey childKey = findSortedChild(time);

		if(childKey != null){
			final SortedChangeIndex csca;
			// The cached path calls requestMetaSync with its flag set to false; otherwise getMeta
			// is used. No Provider branch or setKey is applied here, unlike in visitChildren.
			if(useCache) csca = (SortedChangeIndex) mp.requestMetaSync(this, new KeyPair(getOwner(), childKey), false);
			else csca = (SortedChangeIndex) mp.getMeta(new KeyPair(getOwner(), childKey));

			for(ChangeKey ce: csca.entriesFor(time)){
				if(!rec.contains(ce.getNode()) && (addDeleted || !ce.isChildrenArray())) result.add(ce);
			}
		}
		return (result);
	}

	/**
	 * Gives the first live child at that time, or null, with the cache enabled and the element's
	 * own provider.
	 */
	public final ElementKey findChildCached(final long dateTimeMillis) throws ElementException, InterruptedException {
		final List<ChangeKey> result = resolveChanges(getMetaProvider(), dateTimeMillis, false, true);
		return result.size() == 0 ? null : (result.get(0).getNode());
	}


	/**
	 * Same lookup with the caller's provider and no cache; an interrupt is rethrown unchecked.
	 */
	public final ElementKey findChild(final MetaProvider m, long dateTimeMillis) throws ElementException {
		final List<ChangeKey> result;
		try {
			result = resolveChanges(m, dateTimeMillis, false, false);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return result.size() == 0 ? null : (result.get(0).getNode());
	}

	/**
	 * Three outcomes: TRUE when the journal has the key marked deleted at exactly childTime, FALSE
	 * when it is live there, and null when the journal holds no addition of it at that time.
	 */
	public final Boolean isChildDeleted(final ElementKey childKey, final long childTime){
		for(ChangeKey ce : changesAt(childTime)) {
			if(ce.getNode().equals(childKey)) return (ce.isChildrenArray());
		}
		return (null);
	}

	public final int getNotDeletedCount(){
		assert isReadable() : this+" is not readable";
		return notDeletedCount;
	}

	public final int getChildCount(){
		assert isReadable() : this+" is not readable";
		return childCount;
	}

	public final int getConsolidationStamp(){
		return this.consolidationStamp;
	}

	/**
	 * True when any journal entry at that position is a removal or a deleted mark.
	 */
	public final boolean hasRemovalsAt(long journalPos) {
		assert isReadable() : this+" is not readable";
		for (ChangeEntry je : journal.changesFor(journalPos)) {
			if(je.isRemoval || je.key.isChildrenArray()) return true;
		}
		return false;
	}

	/** A change of the record goes to the server under its folder's record. */
	@Override
	protected final app.activity.Record decrypt(final MetaProvider provider) throws errors.ConnectionError, errors.EmptyRequestException {
		return resolve(provider).readRecord(provider);
	}

	/** A record is unlocked by its folder, with the key the folder keeps for it (setPending). */
	@Override
	public final void assignFrom(final Element folder) throws ElementException {
		decryptWithKey(((FileNode) folder).getCryptoKey());
	}

	@Override
	public final void copyKeyFrom(final Element that){
		// Takes the key from the FileNode that the assertion ties to this element's key.
		assert that.key.equals(getElementKey()) : getElementKey()+", "+key+", "+that.key;
		setKey(((FileNode) that).getCryptoKey());
	}

	@Override
	public final VersionedElement shallowCopy() {
		final JournaledChildren copy = (JournaledChildren) super.shallowCopy();
		copy.sortedChildren = sortedChildren;
		copy.journal = journal == null ? null : journal.copy();
		copy.consolidationStamp = consolidationStamp;
		return copy;
	}

	/**
	 * Looks up all changes at childTime, including marked ones. If childKey is there, it must
	 * carry the deleted mark, otherwise NamedKeyExceptionB. If it is absent, all of its changes
	 * are searched: none gives NamedKeyExceptionC, exactly one marked change retries at that
	 * change's version and returns, and several throw. An ElementException during lookup skips
	 * these checks and goes on to remove.
	 */
	public final void removeDeletedChild(ElementKey childKey, long childTime) throws NamedKeyExceptionB, NamedKeyExceptionC {

		assert isReadable() : this+" is not readable";

		// Check whether the child (and its timeTag) exists and is marked deleted
		try {
			List<ChangeKey> changeList = resolveChanges(getMetaProvider(), childTime, true, false);
			boolean hasDeleted = false;
			for (ChangeKey changeEl : changeList) {
				if(changeEl.getNode().equals(childKey)){
					hasDeleted = true;
					if (!changeEl.isChildrenArray()) throw new NamedKeyExceptionB("Child is not marked deleted in NCA.", changeEl.getNode());
					break;
				}
			}
			if(!hasDeleted) {
				final List<ChangeKey> keyList = findChildren(childKey, true);
				if(keyList.size() == 0){
					throw new NamedKeyExceptionC("Trying to remove non existing deleted child. Child: "+childKey+"; " +
							"Name: "+childTime+"; Journal: "+journal.toString(), childKey);
				} else if(keyList.size() == 1){
					ChangeKey changeEl = keyList.get(0);
					if(!changeEl.isChildrenArray()) {
						throw new NamedKeyExceptionB("Child is not marked deleted in NCA.", childKey);
					} else {
						// Replace name for removal
						removeDeletedChild(childKey, changeEl.getVersion());
						return;
					}
				} else {
					throw new RuntimeException("Find child by key returned multiple children"+keyList.size()+" :"+childKey);
				}
			}
		} catch (ElementException e) {
		} catch (InterruptedException e) {
			assert(false);
		}

		// Keep the child count above the not deleted count before removing
		if(childCount <= notDeletedCount) childCount  = notDeletedCount + 1;
		assert(childCount > notDeletedCount);

		// Adjust counts in local journal
		journal.addRemoval(childKey, childTime);
		journalSize = journal.size();

		decrementCounts(true);
		clearPendingChildren();

	}

	/**
	 * Searches only the key's own type code. claimCompleteness also acts as addDeleted, so when it
	 * is false, marked changes are neither visited nor kept.
	 */
	public final List<ChangeKey> findChildren(final ElementKey childKey, boolean claimCompleteness) throws ElementException {
		final List<ChangeKey> result = new ArrayList<ChangeKey>();
		for(final ChangeKey cke: collectChanges(claimCompleteness, new byte[] {childKey.typeCode()}, getMetaProvider())){
			if(cke.getNode().equals(childKey) && (!cke.isChildrenArray() || claimCompleteness)) result.add(cke);
		}
		return result;
	}

	/**
	 * Checks that a child exists under the given name.
	 * @param childKey
	 * @param childTime
	 * @throws NamedKeyExceptionC 
	 */
	private void checkChildExists(final ElementKey childKey, final long childTime) throws NamedKeyExceptionC {
		try {
			final ElementKey gotChild = findChild(getMetaProvider(), childTime);
			if (gotChild == null) throw new NamedKeyExceptionC("Trying to delete non existing child."
					+ " Child: "+childKey+"; Name: "+childTime+"; Journal: "+journal.toString(), childKey);
			else if (!gotChild.equals(childKey)) {

				boolean foundChange = false;
				// Check if there is a ChangeEntry in the journal for that kid
				for(ChangeKey ce: collectChanges(false, new byte[] {childKey.typeCode()}, getMetaProvider())){
					if(ce.getNode().equals(childKey) && ce.getVersion() == childTime){
						foundChange = true;
						break;
					}
				}

				if(!foundChange) throw new NamedKeyExceptionC("ChildKey mismatch: existing key: "+gotChild+"; new key: "+childKey
						+"; Name: "+childTime+"; Journal: "+journal.toString(), childKey);

				return;
			}
		} catch (ElementException vme) {
		}
	}

	/**
	 * Adds a removal of an existing child to the journal and adjusts the counts.
	 * @param childKey
	 * @param childTime
	 * @throws NamedKeyExceptionC 
	 */
	private void removeChildEntry(final ElementKey childKey, final long childTime) throws NamedKeyExceptionC {
		// The child is assumed live, so both counts are decremented.
		assert isReadable() : this+" is not readable";

		// Check whether the child (and its timeTag) exists in the array
		checkChildExists(childKey, childTime);

		journal.addRemoval(childKey, childTime);
		journalSize = journal.size();

		decrementCounts(false);
		clearPendingChildren();
	}

	/**
	 * When the name does not match, it retries at the version of the key's single live change.
	 * Example: K inserted at 7, then removeChild(K, 9), removes K at 7. Zero or several matches
	 * rethrow the original exception.
	 */
	public final void removeChild(ElementKey childKey, long childTime) throws NamedKeyExceptionC, ElementException {
		try {
			removeChildEntry(childKey, childTime);
		} catch (NamedKeyExceptionC vme ) {
			List<ChangeKey> changeList = findChildren(childKey, false);
			if(changeList.size() == 1) {
				ChangeKey el = changeList.get(0);
				removeChildEntry(childKey, el.getVersion());
			} else throw vme;
		}
	}

	/** As removeChild, but a child that is not there is no error: nothing is removed then. */
	public final void removeChildSafely(ElementKey childKey, long childTime) throws ElementException {
		try {
			removeChild(childKey, childTime);
		} catch (NamedKeyExceptionC e) {
			// not a child of this journal
		}
	}

	/**
	 * The child stays present, so childCount is unchanged and only notDeletedCount drops.
	 */
	public final void markChildDeleted(final ElementKey childKey, final long childTime) throws NamedKeyExceptionC {

		assert isReadable() : this+" is not readable";
		// REMOVE non existing element or with wrong ChildKey
		checkChildExists(childKey, childTime);
		journal.addChildrenArrayChange(childKey, childTime);
		journalSize = journal.size();
		notDeletedCount--;
		assert(notDeletedCount >= 0);
		clearPendingChildren();
	}

	/**
	 * Node keys in ascending version order, or an empty list when there is no sorted array;
	 * journal entries are not included.
	 */
	public final List<ElementKey> getSortedChildKeys() {
		assert isReadable() : this+" is not readable";
		final List<ElementKey> result = new ArrayList<ElementKey>();
		if(this.sortedChildren != null) {
			for(VersionedRef v : sortedChildren) {
				result.add(v.node);
			}
		}
		return (result);
	}

	@Override
	public final int readFields(ByteBuffer dIn) {
		int n = super.readFields(dIn);
		byte cnt = dIn.get();
		for (int i = 0; i < cnt; i++) {
			final int size = Serializer.readFieldSize(dIn);
			final int tag = dIn.getInt();
			final int pos = dIn.position();
			switch (tag) {
				case 1807105587: {
					final int sortedCount = Serializer.readCount(dIn);
					sortedChildren = new VersionedRef[sortedCount];
					for (int j = 0; j < sortedCount; j++) {
						VersionedRef entry = (VersionedRef) ObjectSerializer.readObject(dIn);
						sortedChildren[j] = entry;
					}
					break;
				}
				case -22835240:
					journalSize = Serializer.readInt(dIn);
					break;
				case -431838971:
					notDeletedCount = Serializer.readInt(dIn);
					break;
				case -1546894035: {
					final int pendingCount = Serializer.readCount(dIn);
					pendingChildren = new VersionedRef[pendingCount];
					for (int j = 0; j < pendingCount; j++) {
						final VersionedRef entry = (VersionedRef) ObjectSerializer.readObject(dIn);
						pendingChildren[j] = entry;
					}
					break;
				}
				case -1130614184:
					nameIndex = EncryptedPayload.decode(dIn);
					break;
				case 1368461443:
					childCount = Serializer.readInt(dIn);
					break;
				case -1419464905:
					journal = (ChangeJournal) ObjectSerializer.readObject(dIn);
					break;
				case -1325678169:
					consolidationStamp = Serializer.readInt(dIn);
					break;
				default:
					addExtraField(dIn, size, tag, n);
					break;
			}
			readExtraField(dIn, pos, size, tag);
		}
		n++;
		return n;
	}

	// Fields are split between the two buffers, each with its own field count
	@Override
	public final int computeLength(ByteBuffer out, ByteBuffer to) {
		// journalSize, nameIndex and consolidationStamp go to out; sortedChildren, journal,
		// notDeletedCount, pendingChildren and childCount go to to. Each field is opened with its
		// tag and then length-patched, and null arrays, journal or nameIndex are omitted, leaving
		// them unset when read back. So out carries 2 or 3 fields and to carries 2 to 5.
		int n = super.computeLength(out, to);
		byte outCnt = 0;
		byte cnt = 0;
		int idx = beginFieldGroup(out);
		int buf = beginSecondaryFieldGroup(to);

		// SortedChildren
		if(this.sortedChildren != null) {
			cnt++;
			int elx = beginField(to, 1807105587);
			Serializer.writeCount(sortedChildren.length, to);
			for(VersionedRef entry : this.sortedChildren) {
				entry.toBytes(to);
			}
			patchLength(to, elx);
		}

		// Journal
		if(this.journal != null) {
			cnt++;
			int elx = beginField(to, -1419464905);
			this.journal.toBytes(to);
			patchLength(to, elx);
		}


		// journalSize
		outCnt++;
		int sizePos = beginField(out, -22835240);
		Serializer.writeInt(this.journalSize, out);
		patchLength(out, sizePos);

		// notDeletedCount
		cnt++;
		int notDeletedPos = beginField(to, -431838971);
		Serializer.writeInt(this.notDeletedCount, to);
		patchLength(to, notDeletedPos);

		// pendingChildren
		if(this.pendingChildren != null) {
			cnt++;
			int pendingPos = beginField(to, -1546894035);
			Serializer.writeCount(pendingChildren.length, to);
			for(VersionedRef entry : this.pendingChildren) {
				entry.toBytes(to);
			}
			patchLength(to, pendingPos);
		}

		// Metadata
		if(this.nameIndex != null) {
			outCnt++;
			int indexPos = beginField(out, -1130614184);
			this.nameIndex.writeTo(out);
			patchLength(out, indexPos);
		}

		// childCount
		cnt++;
		int childCountPos = beginField(to, 1368461443);
		Serializer.writeInt(this.childCount, to);
		patchLength(to, childCountPos);

		// consolidationStamp
		outCnt++;
		int stampPos = beginField(out, -1325678169);
		Serializer.writeInt(this.consolidationStamp, out);
		patchLength(out, stampPos);

		// The group headers are written last, once the field counts are known.
		writeFieldGroup(out, outCnt, idx, n);
		writeSecondaryFieldGroup(to, cnt, buf, n);
		n++;
		return n;
	}

	/**
	 * A new instance starts with an empty journal, the lowest consolidation stamp, zero counts and
	 * a nameIndex built from the holder certificate and this element's key.
	 */
	public JournaledChildren(final FileNode fn){
		super(fn, SymmetricKey.createDefault(), (byte) 46);
		journal = new ChangeJournal();
		journalSize = journal.size();
		this.consolidationStamp = CCS_MAGIC;
		notDeletedCount = childCount = 0;
		nameIndex = new EncryptedPayload(CertHolder.getCertificate(), getKey());
	}
	/**
	 * Leaves every field at its default for readFields to fill.
	 */
	public JournaledChildren(){}

	/**
	 * Adds the journal's purge result to the counts before compacting.
	 */
	@Override
	protected final void compact(){
		// The number that purgeNonItems returns is added to both counts, and journalSize is
		// refreshed before the superclass compacts.
		int purged = journal.purgeNonItems(getElementKey());
		notDeletedCount += purged;
		childCount += purged;
		journalSize = journal.size();
		super.compact();
	}

	@Override
	public final void reinitialize(){
		super.reinitialize();

		// Rebuilt from the current key after the superclass reinitializes, in the same way as in
		// the constructor.
		nameIndex = new EncryptedPayload(CertHolder.getCertificate(), getKey());
	}
}
