package app.item;

import app.access.ElementKey;
import app.entity.Element;
import errors.ElementException;
import events2.ElementListener;

/**
 * Counts down missing children. When the count reaches zero, the cache under construction is
 * published and any error is cleared.
 */
final class RemovalListener implements ElementListener {
	final ChildrenProvider owner;
	
	RemovalListener(ChildrenProvider owner) {
		this.owner = owner;
	}
	
	public final void errorOccurred(ElementException failure) {
		ElementKey id = failure.getCacheKey();
		
	    // A failure for a tracked child counts as accounted for, the same as an arrival.
	    synchronized (owner) {
			if (id != null && owner.childrenElementsList.contains(id)) {
				owner.childrenElementsList.remove(id);
				
				if (--owner.numberOfChildrenElementsMissing == 0) {
					owner.cacheCurrent = owner.cacheInConstruction;
					owner.exception = null;
				}
			}
		}
	}
	
	public final void elementUpdated(Element consolidator) {
		elementArrived(consolidator);
	}
	
	public final void elementArrived(Element arrived) {
		synchronized (owner) {
			// An arrival of an untracked key is ignored, so it cannot lower the count.
			if (owner.childrenElementsList.contains(arrived.getOwner())) {
				owner.childrenElementsList.remove(arrived.getOwner());
				
				if (--owner.numberOfChildrenElementsMissing == 0) {
					owner.cacheCurrent = owner.cacheInConstruction;
					owner.exception = null;
				}
			}
		}
	}
	
}
