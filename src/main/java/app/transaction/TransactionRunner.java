/*
 * Drives lock acquisition for one local transaction. The constructor checks the reference keys and
 * builds a DependencyResolver. start hands that resolver the heuristics together with a
 * TransactionStepper, which fills in the create and delete locks and the resolved map. Completion
 * requires the resolver, plus whichever of those locks exist, to be complete, and getFootprint
 * packages their results.
 */
package app.transaction;

import app.access.ElementKey;
import app.fault.FacadeBaseException;
import app.lock.rule.DependencyResolver;
import app.lock.rule.RemapLock;
import app.lock.rule.TargetFinder;
import app.lock.rule.TargetLock;
import app.locks.TransactionContext;
import app.queue.Transaction;
import app.resources.CommonMessages;
import errors.ElementAccessException;
import store.cache.CacheEntry;
import store.cache.ElementCache;

import java.util.ArrayList;
import java.util.HashMap;

public class TransactionRunner {

	final ElementCache source;
	final DependencyResolver request;
	final Transaction root;
	TargetLock createLocks;
	RemapLock deleteLocks;
	HashMap<ElementKey, CacheEntry> resolved;
	private boolean started;

	public TransactionRunner(ElementCache source, Transaction localNode, ElementKey owner, ElementKey[] references,
			boolean useDependents) {
		// catch duplicates in templates
		for(int i = 0; i<references.length; i++) {
			// These checks run only when assertions are on: no reference may answer isTypeP, and
			// no key may appear twice, compared pairwise.
			assert(!references[i].isTypeP());
			for(int j = i+1; j<references.length; j++) {
				assert(!references[i].equals(references[j])) : 
					references.length < 2 ? references[i] : CommonMessages.format("owner: {0}, targets[0]: {1}, targets[1]: {2}, targets[{3}]: {4}", owner, references[0], references[1], i, references[i]);
			}
		}

		this.source = source;
		request = new DependencyResolver(localNode, source, owner, references,
				useDependents);
		root = localNode;
		this.started = false;
	}

	public final boolean isStarted() {
		return started;
	}

	public final void start(ArrayList<TargetFinder> heuristics) throws ElementAccessException {
		started = true;
		request.start(heuristics, new TransactionStepper(this));
	}

	public final boolean isComplete() throws FacadeBaseException {
		// A lock that was never created counts as complete.
		return request.isComplete()
				&& (createLocks == null || createLocks.isComplete())
				&& (deleteLocks == null || deleteLocks.isComplete());
	}

	public final TransactionContext getFootprint() {
		return new TransactionContext(source, root, request.getTargetGroups(), request
				.getResults(), createLocks, deleteLocks, resolved);
	}
}
