/*
 * Handles a cache entry arriving for a DependencyResolver on the executor thread. It asks the
 * TargetFinder for the element's lock state, offers the entry for eviction, and routes the element
 * to the resolver's extra targets or group processing before recording its lock and collecting
 * further targets. Errors are layered: an ElementException goes to the finder first, and if the
 * finder rethrows one, to the resolver. Assertion and runtime failures fail the context. The
 * resolver's remaining counter is decremented in the finally block whatever the outcome.
 */
package app.lock.rule;

import app.entity.Element;
import app.fault.FacadeBaseException;
import app.queue.MetaExecutor;
import errors.ElementException;
import messaging.delivery.StateListener;
import store.cache.CacheEntry;

final class LockAcquireTask implements StateListener {
		final DependencyResolver owner;
			final private TargetFinder transaction;

			LockAcquireTask(DependencyResolver owner, TargetFinder transaction) {
				this.owner = owner;
				this.transaction = transaction;
			}
			@Override
			public final void onEntry(CacheEntry entry) {
				assert (MetaExecutor.isExecutorThread());
				assert(owner.groups == null);
				try {
					try {
						try {
							// lets the InterruptedException handler below compile
							if (false) {
								throw (InterruptedException) null;
							}
							Element result = entry.getResult();
							LockState lockState = transaction.lockState(result);
							assert(result.getUser().equals(owner.getKey()) || lockState == LockState.NONE) :
								"Cannot lock element "+result.hasKeyId()+ " as it is not owned by "+owner.getKey();
							final boolean complete = lockState == LockState.TARGET;
							if (entry.tryEvict(complete)) owner.loader.evictIfComplete(owner.context, entry);
							if(complete) {
								// add returns false for an entry already present, so
								// collectDynamic runs only once per entry.
								if( owner.extraTargets.add(entry)) owner.collectDynamic(result, true);
							} else if(lockState == LockState.LOCK) {
								owner.processGroup(result.toRef());
							}
							owner.recordLock(result.toLockRecord());
							
							owner.collectResults(transaction, transaction.findTargets(result, false));
						} catch (ElementException x) {
							transaction.handleError(x);
						} catch (InterruptedException x) {
							Thread.currentThread().interrupt();
						}
					} catch (ElementException x) {
						owner.onError(x);
					} catch (FacadeBaseException x) {
						owner.setError(x);
					}
				} catch (AssertionError x) {
					owner.context.fail(x);
				} catch (RuntimeException x) {
					owner.context.fail(x);
				} finally {
					--owner.remaining;
				}
			}
		}
