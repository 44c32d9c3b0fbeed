/*
 * Locks one parent folder's child index and routes child lookups, inserts, moves and removals
 * through a ChildIndex that is picked on the first immediate visit. An immediate findTargets on
 * the folder whose owner equals the inherited name builds lockHandler and starts paging, and later
 * non-immediate visits are forwarded to its onEvent. Deleted children reported through handleError
 * are queued in pendingItems and purged from the slots before the next path insert. Every method
 * that uses lockHandler depends on that first immediate visit having run.
 */
package app.policy;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.FileName;
import app.conflict.GenericTransactionException;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.FileNode;
import errors.ElementDeletedException;
import errors.ElementException;
import app.journal.JournaledChildren;
import app.lock.rule.LockState;
import tree.BinarySearch;
import tree.ByteTree;
import tree.ChildIndex;
import tree.CollatedIndex;
import tree.KeyFilter;

import java.util.ArrayList;
import java.util.Collection;

public class LockingItemTracker extends ChildInserter {
	/**
	 * Upper bound on a folder's slot count, checked in removeChild; it is public and static, so a
	 * change applies to every instance.
	 */
	public static int maxItemCount = 50000;
	
	/**
	 * Filter key for the BinarySearch index; the deprecated and childNames constructors leave it
	 * null, which forces the CollatedIndex path.
	 */
	private FileName lockKey;
	/**
	 * Keys of deleted children passed to handleError, drained by the next insertChildByPath.
	 */
	private final ArrayList<ElementKey> pendingItems = new ArrayList<>();
	/**
	 * Set only by an immediate findTargets on the parent, and null before that.
	 */
	private ChildIndex lockHandler;
	
	@Deprecated
	LockingItemTracker(ElementKey parentItem) {
		super(parentItem);
	}
	
	public LockingItemTracker(FileName lockKey, ElementKey parentItem) {
		super(parentItem);
		this.lockKey = lockKey;
	}
	
	LockingItemTracker(FileName[] childNames, ElementKey parentItem) {
		super(childNames, parentItem);
	}

	@Override
	public final Collection<ElementKey> findTargets(Element holder, boolean immediate) {
		Collection<ElementKey> targets;
		if (immediate) {
			// Only the tracked parent starts paging; an immediate visit to any other holder yields
			// null targets.
			if (holder.getOwner().equals(name)) {
				ByteTree slots = ((FileNode)holder).getSlots();
				// Binary search needs both sorted slots and a lock key to filter by, otherwise the
				// collated index is used.
				if (slots.isSorted() && lockKey != null) {
					lockHandler = new BinarySearch(slots, new KeyFilter(lockKey));
				} else {						
					lockHandler = new CollatedIndex(slots);
				}
				targets = lockHandler.beginPaging();
			} else
				targets = null;
		} else
			targets = lockHandler.onEvent((BaseEntry) holder);
		return targets;
	}

	@Override
	public final LockState lockState(Element holder) {
		return LockState.LOCK;
	}

	/**
	 * Records deleted items so that they are removed before the next insert.
	 * All other errors are rethrown.
	 */
	@Override
	public final void handleError(ElementException e) throws ElementException {
		if (!(e instanceof ElementDeletedException)) 
			throw e;
		// Deleted keys of untracked types are swallowed without being queued.
		if (!e.getCacheKey().matchesType(CodeSets.UNTRACKED_TYPES))
			pendingItems.add(e.getCacheKey());
	}

	@Override
	public final ElementKey resolveName(FileNode group, FileName name) {
		// Asks the index first and falls back to the folder's own lookup when the index has no
		// entry for the name.
		ElementKey item = lockHandler.findChild(group.getSlots(), name);
		return item == null ? group.findNodeId(name) : item;
	}

	@Override
	public final void insertChildByName(FileNode group, JournaledChildren provider, ElementKey oldId, ElementKey newId) {
		ByteTree slots = group.getSlots();
		// A rename is applied as a move of the key inside the index; the journal provider is not
		// consulted.
		lockHandler.moveChild(slots, oldId, newId);

	}

	@Override
	public final void insertChildByPath(FileNode holder, JournaledChildren provider, FileName name, ElementKey itemId) {
		ByteTree slots = holder.getSlots();
		// Queued deletions go through updateChild, which routes to lockHandler for this parent,
		// and then out of the raw slots, so no stale key holds a slot when the new child is
		// inserted.
		assert holder.getOwner().equals(this.name);
		for (ElementKey item: pendingItems) {
			updateChild(holder, null, null, item);
			slots.removeChild(item);
		}
		// Clearing after the loop stops a queued key from being removed again on a later insert.
		pendingItems.clear();
		lockHandler.insertChild(slots, name, itemId);
	}
	
	@Override
	public final void removeChild(FileNode holder, JournaledChildren provider, FileName name, ElementKey itemId) throws GenericTransactionException {
		insertChildByPath(holder, provider, name, itemId);
		// The count is checked after the insert, so with maxItemCount at 50000 the 50001st item is
		// already in the slots when the exception is thrown.
		if (holder.getSlots().size() > maxItemCount)
			throw new GenericTransactionException("Max number of items in " + holder.getName() + " reached (" + maxItemCount + ")");
	}
	
	/**
	 * Will increment the file name version if necessary until the key is available
	 * in the child repository.
	 */
	@Override
	public final FileName skipPath(FileNode holder, FileName newName) {
		ElementKey item = resolveName(holder, newName);
		// Bumps the version while the name resolves to a type-19 key or to a key no longer in the
		// slots; it stops at the first name that resolves to null or to a present non-type-19 key,
		// e.g. v1 maps to a removed key and v2 resolves to null, so v2 is returned.
		while (item != null && (item.isType19() || !holder.getSlots().contains(item))) {
			newName = newName.nextVersion();
			item = resolveName(holder, newName);
		}
		return newName;
	}
	
	/**
	 * Removes an item from the group file keys.
	 */
	@Override
	public final void updateChild(FileNode holder, JournaledChildren provider, FileName oldName, ElementKey itemId) {
		// Only the tracked parent's slots go through lockHandler; other folders' slots are edited
		// directly.
		if (name.equals(holder.getOwner()))
			lockHandler.removeChild(holder.getSlots(), itemId);
		else
			holder.getSlots().removeChild(itemId);
	}
	
	@Override
	public final void replaceChild(FileNode holder, JournaledChildren provider, FileName oldName, ElementKey itemId) {
		// A replacement is handled purely as removal of the old key.
		updateChild(holder, provider, oldName, itemId);
	}
}
