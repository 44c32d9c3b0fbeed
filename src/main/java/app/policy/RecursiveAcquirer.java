/*
 * Walks a folder tree from startItem, returning the child keys to visit and tracking which node is
 * current, so that the current node is locked and the rest become targets. findTargets follows the
 * chain of EncryptedFolder node keys through currentItem, previousItem, seenItems and finished,
 * and expands children through collect when a folder should be recursed. handleError sorts
 * failures into completedItems or failedItems. applyWithSequence then bumps the user's secure
 * element, re-adds the completed items through visitDependencies, and notifies children before and
 * after storage execution.
 */
package app.policy;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.KeyPair;
import app.collections.ChainedCollection;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.entity2.SecureElement;
import errors.ConnectionError;
import errors.ElementException;
import errors.WrappedCacheException;
import app.errors.ElementStateException;
import app.fault.FacadeBaseException;
import app.journal.JournaledChildren;
import app.journal.SortedChangeIndex;
import app.lock.rule.LockState;
import app.lock.rule.TargetCollector;
import app.meta.api.MetaProvider;
import app.transaction.LockSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Recursively collects the items below a start folder.
 */
public class RecursiveAcquirer extends TargetCollector {
	private ElementKey startItem;
	/**
	 * Key the walk came from, removed from each expanded child list so the walk never steps back
	 * to it.
	 */
	private ElementKey previousItem;
	/**
	 * Node on the chain; a folder whose owner equals it advances the chain.
	 */
	private ElementKey currentItem;
	private ArrayList<ElementKey> completedItems = new ArrayList<ElementKey>();
	/**
	 * Node keys already entered; an off-chain folder whose node key is here is not recursed.
	 */
	private Set<ElementKey> seenItems = new HashSet<ElementKey>();
	/**
	 * Keys whose lookup failed with a connection error.
	 */
	private ArrayList<ElementKey> failedItems = new ArrayList<ElementKey>();
	/**
	 * Controls recursion on the chain and whether the current node is locked.
	 */
	private boolean finished;
	private boolean restarted;

	@Override
	public final Collection<ElementKey> findTargets(Element sourceHolder, boolean immediateTarget) throws ElementException, FacadeBaseException {
		try {
			Collection<ElementKey> nextItems;
			// Immediate visits expand only at startItem; non-immediate visits always expand.
			if (!immediateTarget || sourceHolder.getOwner().equals(startItem)) {
				if (sourceHolder instanceof EncryptedFolder) {
					boolean useRecursive = false;
					ChainedCollection<ElementKey> recursiveKeys = new ChainedCollection<ElementKey>();
					EncryptedFolder group = (EncryptedFolder)sourceHolder;
					// A folder on the chain moves previous and current forward to its node key and
					// lists that key first.
					if (group.getOwner().equals(currentItem)) {
						if (!group.getOwner().matchesType(CodeSets.LINKED_TYPES)) {
							// Recursion uses the value of finished from before this step.
							useRecursive = finished;
							previousItem = group.getOwner();
							currentItem = group.getNodeKey();
							seenItems.add(currentItem);
							recursiveKeys.add(currentItem);
							// At the start, finished becomes true when restarted or when the
							// folder is not owned; a later owned folder resets it to false.
							if (group.getOwner().equals(startItem))
								finished = restarted || !group.isOwnedFolder();
							else if (group.isOwnedFolder())
								finished = false;
						} else
							if (group.getOwner().getTypeCode() == 14 && finished || group.getOwner().equals(startItem))
								useRecursive = true;
					} else if (!(group.isPublic() || seenItems.contains(group.getNodeKey())))
						useRecursive = true;
					// Linked types recurse only at the start or when type 14 and finished;
					// off-chain folders recurse when neither public nor already seen.
					if (useRecursive) {
						recursiveKeys.addAll(collect(group, CodeSets.CHILD_TYPES));
						// Removing previousItem keeps the parent out of the next visit list.
						recursiveKeys.remove(previousItem);
					}
					nextItems = recursiveKeys;
				} else {
					ChainedCollection<ElementKey> recursiveKeys = new ChainedCollection<ElementKey>();
					// Holders that are not encrypted folders always expand their children.
					recursiveKeys.addAll(collect(sourceHolder, CodeSets.CHILD_TYPES));
					recursiveKeys.remove(previousItem);
					nextItems = recursiveKeys;
				}
			} else
				nextItems = null;
			return nextItems;
		} catch (InterruptedException e1) {
			// Restores the interrupt flag before wrapping, so callers can still see it.
			Thread.currentThread().interrupt();
			throw new FacadeBaseException(e1);
		}
	}
	
	/**
	 * Records permanently failed and connection-failed items; other errors are rethrown.
	 */
	@Override
	public final void handleError(ElementException e) throws ElementException {
		// Permanent failures are kept for re-adding in applyWithSequence; connection failures are
		// only listed.
		if (e.isPermanent())
			completedItems.add(e.getCacheKey());
		else if (e instanceof ConnectionError)
			failedItems.add(e.getCacheKey());
		else
			throw e;
	}
	
	@Override
	public final LockState lockState(Element holder) {
		// Change indexes stay unlocked, journaled children are locked, the current node is locked
		// until finished, and everything else is a target.
		return holder instanceof SortedChangeIndex ? LockState.NONE : holder instanceof JournaledChildren 
				? LockState.LOCK : holder.getOwner().equals(currentItem) && !finished 
						? LockState.LOCK : LockState.TARGET;
	}
	
	/**
	 * Re-adds the recorded items to their parents if necessary and notifies the group's children.
	 */
	public final void applyWithSequence(EncryptedFolder group, LockSet locks) throws ElementStateException, ElementException, WrappedCacheException { 
		// For a type-11 user, that user's secure element is incremented first.
		if (group.getUser().getTypeCode() == 11)
			((SecureElement)locks.getMeta(new KeyPair(group.getUser()))).increment();	
		if (completedItems.size() > 0)
			visitDependencies(group, (MetaProvider) locks);
		group.notifyChildren(locks);
		group.getStorage2().execute(locks);
		group.notifyChildren(locks);
    }

	/**
	 * Scans all descendants of the group and adds the recorded items to the child ordering.
	 */
	private void visitDependencies(EncryptedFolder group, MetaProvider provider) throws ElementException {
		try {
			// Recurses into every descendant not in completedItems, treating it as an
			// EncryptedFolder, and adds the completed ones to this folder in a single call.
			Collection<ElementKey> treeKeys = group.collectChildren(true, provider, CodeSets.CHILD_TYPES);
			List<ElementKey> extensionKeys = new ArrayList<ElementKey>(treeKeys.size());
			for (ElementKey item: treeKeys)
				if (completedItems.contains(item))
					extensionKeys.add(item);
				else
					visitDependencies((EncryptedFolder)provider.getMeta(new KeyPair(group.getUser(), item)), provider);
			group.addChildren(provider, extensionKeys.toArray(new ElementKey[] {}));
		} catch (InterruptedException e1) {
			// An interrupt ends this folder's scan without adding children, with the flag
			// restored.
			Thread.currentThread().interrupt();
		}
	}
}
