/*
 * The action handed to DependencyResolver.start; run decides which extra locks the runner needs.
 * The local transaction's dependency keys are loaded into the runner's resolved map, one cache
 * entry per distinct key, and removed from the source targets. The source targets that remain,
 * minus the resolver's extra targets, get a TargetLock. Any result targets get a RemapLock, and
 * each lock is started immediately.
 */
package app.transaction;

import app.access.ElementKey;
import app.access.KeyPair;
import app.lock.rule.Action;
import app.lock.rule.RemapLock;
import app.lock.rule.TargetLock;
import errors.ElementAccessException;
import store.cache.CacheEntry;

import java.util.HashMap;
import java.util.Set;

final class TransactionStepper implements Action {
	final TransactionRunner runner;

			TransactionStepper(TransactionRunner locker) {
				this.runner = locker;
			}

			@Override
			public final void run() throws ElementAccessException {
				Set<ElementKey> sourceTargets = runner.request.getSourceTargets();
				ElementKey[] templates = runner.root.getDependencyKeys();
				// resolved stays null when the transaction has no dependency keys.
				if (templates != null) {
					for(ElementKey request : templates) {
						assert(!request.isTypeG()) : request;
					}
					runner.resolved = new HashMap<>();
					for (int i = 0; i < templates.length; i++) {
						// A duplicate template reuses the first entry but is still removed from
						// the source targets.
						if (!runner.resolved.containsKey(templates[i])) {
							CacheEntry resolved = runner.source.getOrCreateEntry(runner.root, new KeyPair(runner.root.getKey(), templates[i]));
							resolved.loadFrom(runner.source.getLoader());
							runner.resolved.put(templates[i], resolved);
						}
						if (sourceTargets != null) sourceTargets.remove(templates[i]);
					}
				}
				if (sourceTargets != null && !sourceTargets.isEmpty()) {
					ElementKey[] created = runner.request.getExtraTargets();
					for(ElementKey templ : created) {
						sourceTargets.remove(templ);
					}
					if (!sourceTargets.isEmpty()) {
						runner.createLocks = new TargetLock(runner.root, runner.source, runner.request.getKey(),
								sourceTargets);
						runner.createLocks.start(runner.root);
					}
				}
				Set<ElementKey> sourceResults = runner.request.getResultTargets();
				if (sourceResults != null && !sourceResults.isEmpty()) {
					runner.deleteLocks = new RemapLock(runner.root, runner.source, runner.request.getKey(),
							sourceResults);
					runner.deleteLocks.start(runner.root);
				}
			}
}
