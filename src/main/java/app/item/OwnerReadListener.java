/*
 * Receives the root of a ChildrenProvider's child list and updates the owner's bookkeeping. When
 * the consolidation stamp changes, it rebuilds the set of child keys still awaited and its count.
 * It then asks the owner to fetch the missing children. Shared fields change only under the
 * owner's lock, and the fetch runs after the lock is released.
 */
package app.item;

import app.access.ElementKey;
import app.entity.Element;
import errors.ElementException;
import java.util.HashSet;
import app.journal.JournaledChildren;
import events2.ElementListener;

final class OwnerReadListener implements ElementListener {
	final ChildrenProvider owner;
	
	OwnerReadListener(ChildrenProvider owner) {
		this.owner = owner;
	}
	
	/**
	 * Only records the failure; the cached child lists are left as they were.
	 */
	public final void errorOccurred(ElementException failure) {
	    synchronized (owner) {
			owner.exception = failure;
		}
	}

	/**
	 * An update is handled the same way as an arrival, as a fresh child list.
	 */
	public final void elementUpdated(Element consolidator) {
		elementArrived(consolidator);
	}
	
	public final void elementArrived(Element root) {
		assert root.isReadable() : root + " is not readable (bug #7858)";
			
		JournaledChildren consolidator = (JournaledChildren)root;
		int undone;
		
	    synchronized (owner) {
			owner.cacheInConstruction = consolidator;
			
			// Same stamp as before: the awaited set is kept, the arrival becomes current at once,
			// and the remaining count decides whether fetching goes on.
			if (owner.childrenRootConsolidationVersion >= 0 && consolidator.getConsolidationStamp() == owner.childrenRootConsolidationVersion) {
				owner.cacheCurrent = consolidator;
				owner.exception = null;
				
				undone = owner.numberOfChildrenElementsMissing;
			} else {
				// New stamp: every sorted child key is awaited again. With zero children, the new
				// list becomes current immediately and nothing is fetched.
				owner.childrenRootConsolidationVersion = consolidator.getConsolidationStamp();
				owner.childrenElementsList = new HashSet<ElementKey>(consolidator.getSortedChildKeys());
				owner.numberOfChildrenElementsMissing = owner.childrenElementsList.size();
				undone = owner.numberOfChildrenElementsMissing;
				
				if (owner.numberOfChildrenElementsMissing == 0) {
					owner.cacheCurrent = owner.cacheInConstruction;
				}
			}
		}
	
	    // Uses the count copied inside the lock, so the fetch is started outside it.
	    if (undone > 0) {
			owner.fetchMissingChildren(consolidator);
	    }
	}
	
}
