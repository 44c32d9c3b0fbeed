/*
 * Waits for the holder owned by pendingItem, then returns that entry's children selected by
 * pathBytes. After that, every non-immediate BaseEntry visit is resolved the same way. Because
 * singleUse is set true, other holders yield null until the pending item is reached.
 */
package app.policy;

import app.access.ElementKey;
import app.entity.Element;
import app.entity2.BaseEntry;
import errors.ElementException;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Filters to the children of a single entry that match the given key bytes.
 */
public class SingleTargetFilter extends TargetFinder {
	private final byte[] pathBytes;
	private final boolean singleUse;
	private ElementKey pendingItem;
	
	public SingleTargetFilter(ElementKey sourceItem, byte... targetPath) {
		assert(sourceItem != null);
		pendingItem = sourceItem;
		pathBytes = targetPath;
		singleUse = true;
	}

	/**
	 * Returns the matching children once the pending item has been reached.
	 */
	@Override
	public final Collection<ElementKey> findTargets(Element sourceHolder, boolean immediateTarget) {
		Collection<ElementKey> singleton;
		if (pendingItem == null)
			if (!immediateTarget && sourceHolder instanceof BaseEntry)
				singleton = lookupByPath((BaseEntry)sourceHolder);
			else
				singleton = null;
		else if (sourceHolder.getOwner().equals(pendingItem)) {
			// Clearing pendingItem switches later visits to lookup mode.
			pendingItem = null;
			singleton = lookupByPath((BaseEntry)sourceHolder);
		} else if (singleUse)
			singleton = null;
		else {
			ArrayList<ElementKey> queue = new ArrayList<ElementKey>(1);
			queue.add(pendingItem);
			pendingItem = null;
			singleton = queue;
		}
		return singleton;
	}
	
	private Collection<ElementKey> lookupByPath(BaseEntry group) {
		// The slots select children by the key bytes given to the constructor.
		return group.getSlots().childListByKeys(pathBytes);
	}

	/**
	 * Rethrows every error.
	 */
	@Override
	public final void handleError(ElementException e) throws ElementException {
		// Any lookup failure aborts the walk.
		throw e;
	}
	
	@Override
	public LockState lockState(Element holder) {
		return LockState.NONE;
	}
}
