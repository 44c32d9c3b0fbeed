/*
 * Decodes a footprint's target and created element bytes and ties each element to a pending cache
 * entry for the local transaction. The constructor splits the targets into locked elements (the
 * first targetCount) and new elements. verifyTargets then checks each target against the expected
 * lock entries, prepares writes for created elements, waits for the entries and marks deletions as
 * pending failures. It turns element, array and stale-version errors into AbortException.
 * setLocalNode commits the pending entries and releaseAll clears them, both over the same
 * key-to-entry map.
 */
package app.transaction;

import app.access.ElementKey;
import app.access.KeyPair;
import codec3.ElementCodec;
import app.entity.Element;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.locks.LockEntry;
import app.locks.LockRecord;
import app.locks.LockSet;
import app.queue.Transaction;
import errors.ElementException;
import errors.ItemArrayMessage;
import store.cache.CacheEntry;
import store.cache.ElementCache;
import sync.StaleVersionException;
import sync.VersionedElement;

import java.util.HashMap;

public final class TransactionContext implements LockSet {
	LockRecord[] locks;
	private ElementCache source;
	private Transaction root;
	private ElementCodec reader;

	Element[] lockedElements;
	Element[] createdElements;
	Element[] newElements;
	private int targetCount;
	ElementKey[] deletedIds;
	private HashMap<ElementKey, CacheEntry> elementsById;

	public TransactionContext(ElementCodec reader, Transaction localNode, Footprint footprint, ElementCache source,
			int targetCount) {
		this.source = source;
		root = localNode;
		this.reader = reader;
		this.targetCount = targetCount;
		locks = footprint.getLocks();
		elementsById = new HashMap<>();
		deletedIds = footprint.getDeletedIds();
		loadTargets(footprint.getTargetData());
		loadCreated(footprint.getCreatedData());

	}

	private void loadTargets(byte[][] targetData) {
		// A targetCount of zero means every target is locked and none is new. For example, with 5
		// target blobs and a targetCount of 3, indices 0-2 become locked elements and 3-4 become
		// new elements.
		if (targetCount == 0) targetCount = targetData.length;
		this.lockedElements = new Element[targetCount];
		this.newElements = new Element[targetData.length - targetCount];
		for (int i = 0; i < targetData.length; i++) {
			// read targets into elements
			Element remapTarget = (Element) reader.decode(targetData[i], 0);
			if (i < targetCount) lockedElements[i] = remapTarget;
			else newElements[i - targetCount] = remapTarget;
		}
	}

	private void loadCreated(byte[][] createdData) {
		int createdCount = createdData.length;
		this.createdElements = new Element[createdCount];
		for (int i = 0; i < createdCount; i++) {
			Element created = (Element) reader.decode(createdData[i], 0);
			createdElements[i] = created;
		}
	}

	public final void verifyTargets(LockEntry[] expectedTargets) throws FacadeBaseException {
		// validate set of elements against expected ids
		try {
			// index runs across the locked elements and then the new ones, so expectedTargets must
			// list its entries in that same order.
			int index = 0;
			for (Element create : lockedElements) {
				index = verifyElement(expectedTargets, index, create);
			}

			for (Element create : newElements) {
				index = verifyElement(expectedTargets, index, create);
			}
			
			for (Element requested : createdElements) {
				CacheEntry entry = source.getOrCreateEntry(root, requested.hasKeyId());
				elementsById.put(requested.getOwner(), entry);
				requested.attachTo((VersionedElement) null);
				entry.prepareWrite(requested);
			}

			// Waiting starts only after the created elements are registered, so a TargetResolver
			// lookup can reach any entry in the map.
			for (CacheEntry entry : elementsById.values()) {
				entry.awaitResult(null, new TargetResolver(source, elementsById));
			}
			// Deleted keys are registered after the wait loop, so they are not awaited, but they
			// are still committed or cleared along with the rest.
			for (ElementKey deletion : deletedIds) {
				CacheEntry entry = source.getOrCreateEntry(root, new KeyPair(root.getKey(), deletion));
				elementsById.put(deletion, entry);
				entry.markPendingFailure();
			}
		} catch (ItemArrayMessage x) {
			throw new AbortException(x);
		} catch (ElementException x) {
			throw new AbortException(x);
		} catch (StaleVersionException x) {
			throw new AbortException(x);
		}
	}

	private int verifyElement(LockEntry[] expectedTargets, int index, Element create) throws ItemArrayMessage,
			ElementException, StaleVersionException, FacadeBaseException {
		LockEntry pending = expectedTargets[index++];
		// for targets, we want to verify version and checksum
		CacheEntry entry = source.getOrCreateEntry(root, create.hasKeyId());
		elementsById.put(create.getOwner(), entry);
		create.attachTo((VersionedElement) entry.fetchResult(source));
		LockEntry actual = entry.prepareUpdate(create);
		// A target passes only if the prepared entry's key, offset, length and version all equal
		// the expected ones. Any difference throws FacadeBaseException, which verifyTargets lets
		// through rather than converting to AbortException.
		boolean inError = !(actual.key.equals(pending.key) && actual.offset == pending.offset && actual.length == pending.length && actual.version == pending.version);
		if (inError) throw new FacadeBaseException("Id " + actual + " did not match stored id " + pending);
		return index;
	}

	/**
	 * Commits the pending state of every resolved entry for the given transaction.
	 */
	public final void setLocalNode(Transaction remappedElement) {
		for (CacheEntry entry : elementsById.values()) {
			entry.commitPending(remappedElement);
		}
	}

	public final void releaseAll() {
		for (CacheEntry pendingUpdate : elementsById.values()) {
			pendingUpdate.clearPending();
		}
	}

	@Override
	public final Element[] getEntries() {
		return lockedElements;
	}

	@Override
	public final Element[] getParentEntries() {
		return newElements;
	}

	@Override
	public final Element[] getUpdated() {
		return createdElements;
	}

	@Override
	public final ElementKey[] getKeys() {
		return deletedIds;
	}
}
