/*
 * Represents a transaction in two forms: one built locally from created, target, deleted and lock
 * lists and serialized by writeTo, and one read from bytes that holds only a Footprint until
 * lockAndPrepare decodes it. lockAndPrepare builds a TransactionContext, verifies the targets,
 * commits them to the local proposal, copies the context's arrays into the fields and drops the
 * footprint. On a FacadeBaseException it releases the pending entries and rethrows. remap then
 * swaps each created and target element for its stored version and invalidates deleted keys.
 */
package app.transaction;

import app.access.ElementKey;
import app.access.KeyPair;
import app.codec2.Serializer;
import codec3.ElementCodec;
import app.entity.Element;
import app.fault.FacadeBaseException;
import app.locks.LockEntry;
import app.locks.LockRecord;
import app.meta.impl.MetaManager;
import app.queue.MetaTransactionResponse;
import store.cache.ElementCache;
import sync.VersionedElement;
import sys.ArrayUtils;
import collections.KeySet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Transaction {
	private short type;
	private ElementKey owner;
	private Element[] createdElements;
	private Element[] allElements;
	private ElementKey[] deletedIds;
	private LockEntry[] targetIds;
	private LockRecord[] lockedIds;
	
	private Footprint footprint;

	private Transaction(ByteBuffer source) {
		footprint = Footprint.read(source);
	}
	
	public Transaction(short type, ElementKey owner, ArrayList<Element> createdRequests, 
			Element[] everything, LockEntry[] targets, ElementKey[] deletions, 
			Collection<LockRecord> locked) {
		
		this.type = type;
		this.owner = owner;
		// put in dependency-free order
		this.createdElements = orderByDependency(createdRequests);
		this.allElements = everything;
		this.targetIds = targets;
		this.lockedIds = locked.toArray(new LockRecord[locked.size()]);
		this.deletedIds = deletions;
	}
	
	public final LockEntry[] getTargetIds() {
		return footprint.getTargetIds();
	}
	
	public final TransactionContext lockAndPrepare(ElementCodec reader, app.queue.Transaction localProposal, ElementCache source, int targetCt) throws FacadeBaseException {
		TransactionContext context = new TransactionContext(reader, localProposal, footprint, source, targetCt);
		owner = footprint.getRoot();
		assert(owner.equals(localProposal.getKey())) : (owner +", "+ localProposal.getRootId() +", "+ localProposal.getKey());
		try {
			targetIds = footprint.getTargetIds();
			context.verifyTargets(footprint.getTargetIds());
			context.setLocalNode(localProposal);
			lockedIds = context.locks;
			createdElements = context.createdElements;
			// Locked targets come first and new elements after them, the same order in which the
			// context verified them.
			Element[] entries = new Element[context.lockedElements.length + context.newElements.length];
			System.arraycopy(context.lockedElements, 0, entries, 0, context.lockedElements.length);
			System.arraycopy(context.newElements, 0, entries, context.lockedElements.length, context.newElements.length);
			allElements = entries;
			deletedIds = context.deletedIds;
			footprint = null;
		} catch (FacadeBaseException x) {
			context.releaseAll();
			throw x;
		}
		return context;
	}
	
	public final boolean hasTarget(ElementKey target) {
		boolean found = false;
		for(LockEntry id : targetIds) {
			if (id.key.equals(target)) {found = true; break;}
		}
		return found;
	}
	
	private static Element[] orderByDependency(ArrayList<Element> createdRequests) {
		// put create requests in dependency-free order
		HashSet<ElementKey> remaining = new HashSet<ElementKey>();
		for(Element create : createdRequests) remaining.add(create.getOwner());
		Element[] result = new Element[createdRequests.size()];
		int ctr = 0;
		// Repeated passes place an element once its node key is no longer a pending owner, so a
		// creation follows the one whose owner is its node key. For example, the list [B(owner b,
		// node a), A(owner a, node r)] places A in the first pass and B in the second.
		while(!remaining.isEmpty()) {
			for(Element create : createdRequests) {
				if (remaining.contains(create.getOwner()) && !remaining.contains(create.getNodeKey())) {
    				result[ctr++] = create;
    				remaining.remove(create.getOwner());
    			}
    		}
		}
		return result;
	}
	
	public final Set<ElementKey> getAllIds() {
		// Collects the target keys and the owners of created elements into one set, so a key found
		// in both appears once.
		KeySet<ElementKey> tot = new KeySet<ElementKey>();
		for(LockEntry id : targetIds) {
			tot.add(id.key);
		}
		for(Element create : createdElements) {
			tot.add(create.getOwner());
		}
		return tot;
	}

	public final ElementKey getOwner() {
		return owner;
	}

	public final Element[] getCreatedElements() {
		return createdElements;
	}

	public final LockEntry[] getTargets() {
		return targetIds;
	}
	
	public final Element[] getElements() {
		return allElements;
	}

	public final void remap(MetaManager cache, MetaTransactionResponse response) {
		// Each created element is replaced by a copy assigned from the response entry for its
		// owner and stored in the cache, and the old object gets the stored element as its parent.
		for(int i = 0; i<createdElements.length; i++) {
			//replace requests with entries for created
			Element remapped = (Element) createdElements[i].assignFrom(response.findEntry(createdElements[i].getOwner()));
			Element storedMeta = cache.storeMeta(remapped);
			assert(storedMeta == remapped) : storedMeta+", "+remapped;
			assert(storedMeta.accepts(remapped)) : storedMeta+", "+remapped;
			createdElements[i].setParent((VersionedElement)storedMeta);
			createdElements[i] = remapped;
		}
		
		for(int i = 0; i<allElements.length; i++) {
			//attach targets to their stored entries
			Element toRemap = allElements[i];
			Element remapped = (Element) toRemap.assignFrom(response.findEntry(toRemap.getOwner()));
			Element storedMeta = cache.storeMeta(remapped);
			assert(storedMeta.getNonce() == remapped.getNonce() && storedMeta.getType() == remapped.getType());
			assert(storedMeta.accepts(remapped)) : storedMeta+", "+remapped;
			allElements[i].setParent((VersionedElement)storedMeta);
			allElements[i] = remapped;
		}
		
		// Deleted keys are paired with the transaction owner to drop their cache entries.
		for(ElementKey deleted : deletedIds) {
			cache.invalidate(new KeyPair(owner, deleted));
		}
	}

	@Override
	public String toString() {
		return "trans "+type+" on "+owner+" with "+ArrayUtils.join(targetIds)+" targets, "+ArrayUtils.join(createdElements)+" created, "+ArrayUtils.join(deletedIds)+" deletions, "+ArrayUtils.join(lockedIds)+" locks";
	}
	
	/**
	 * Writes the layout Footprint.read expects: version byte 5, type, owner, counted created
	 * entries each with a key and an int-prefixed body, counted deleted keys, counted target
	 * entries, then an int count of lock records.
	 */
	public final void writeTo(ByteBuffer dest) {
		dest.put((byte) 5);
		dest.putShort(type);
		owner.write(dest);
		Serializer.writeCount(createdElements.length, dest);
		for(int i = 0; i<createdElements.length; i++) {
				createdElements[i].getOwner().write(dest);
				// Reserves four bytes for the length, serializes the body, then patches the real
				// length into the reserved slot, so the size need not be known in advance.
				int lengthPos = dest.position();
				dest.putInt(0);
				int pos = dest.position();
				createdElements[i].toBytes(dest);		// serialize from original element
				dest.putInt(lengthPos, dest.position() - pos);
		}
		
		Serializer.writeCount(deletedIds.length, dest);
		for (int i = 0; i<deletedIds.length; i++) {
			deletedIds[i].write(dest);
		}
		
		Serializer.writeCount(allElements.length, dest);
		for(int i = 0; i<allElements.length; i++) {
				targetIds[i].write(dest);
				int lengthPos = dest.position();
				dest.putInt(0);
				int pos = dest.position();
				allElements[i].toBytes(dest);
				dest.putInt(lengthPos, dest.position() - pos);
		}
		// The lock count is a plain int, not a Serializer count, which matches how Footprint.read
		// reads the version 5 lock list.
		dest.putInt(lockedIds.length);
		for(LockRecord locked : lockedIds) {
			locked.key.write(dest);
			dest.putInt(locked.ownerId);
			dest.putInt(locked.lockMode);
		}
	}
	
	public static Transaction readFrom(ByteBuffer source) {
		return new Transaction(source);
	}
}
