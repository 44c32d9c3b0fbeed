/*
 * A TargetFinder whose lockState answers NONE for every element and whose findTargets returns
 * null; the stored owner resolver is not read by either method.
 */
package app.lock.rule;

import app.access.ElementKey;
import app.entity.Element;
import java.util.Collection;

final class IdleLockStrategy extends TargetFinder {
		final DependencyResolver owner;
				IdleLockStrategy(DependencyResolver owner) {this.owner = owner;}
				@Override
				public final Collection<ElementKey> findTargets(Element result, boolean exclusive) {
					return null;
				}
				@Override
				public final LockState lockState(Element result) {
					return LockState.NONE;
				}
			}
