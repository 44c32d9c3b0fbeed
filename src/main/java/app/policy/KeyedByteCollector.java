package app.policy;

import app.access.CodeSets;
import app.access.ElementKey;
import app.entity.Element;
import app.entity2.FileNode;
import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNeverExistedException;
import app.lock.rule.TargetFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Collects the children of a single folder that match the given key bytes.
 */
public class KeyedByteCollector extends TargetFinder {
	private final boolean ignorePending;
	private final ElementKey keyItem;
	private final byte[] keyBytes;
	private final ArrayList<ElementKey> collectedItems;

	public KeyedByteCollector(ElementKey parentItem, byte... keyBytes) {
		assert(parentItem != null);
		this.keyItem = parentItem;
		this.keyBytes = keyBytes;
		// Always true here, so connection errors are always swallowed in handleError.
		ignorePending = true;
		collectedItems = new ArrayList<>();
	}
	
	/**
	 * Adds all children of the given folder with the matching keyBytes.
	 */
	@Override
	public Collection<ElementKey> findTargets(Element holder, boolean immediate) {
		List<ElementKey> matchedChildren;
		// Only the folder given as parentItem is searched. Other holders give an empty list, not
		// null.
		if (holder.getOwner().equals(keyItem)) {
			FileNode group = (FileNode)holder;
			matchedChildren = group.getSlots().childListWithFilter(group, true, ElementKey.orEmptyBytes(keyBytes));
		} else
			matchedChildren = Collections.emptyList();
		return matchedChildren;
	}

	/**
	 * Records missing items and ignores connection errors; all other errors are rethrown.
	 */
	@Override
	public final void handleError(ElementException e) throws ElementException {
		if (e instanceof ElementNeverExistedException || e instanceof ElementDeletedException) {
			// Missing items of untracked types are dropped, not recorded.
			if (!e.getCacheKey().matchesType(CodeSets.UNTRACKED_TYPES))
				collectedItems.add(e.getCacheKey());
		} else if (!(e instanceof ConnectionError) || !ignorePending)
			throw e;
	}

}
