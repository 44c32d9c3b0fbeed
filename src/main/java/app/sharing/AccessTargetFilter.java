/*
 * A single-target stage that AccessGrantOp creates for each target key. It returns
 * LockState.TARGET for every element it is asked about and holds a reference to its owning
 * operation.
 */
package app.sharing;

import app.access.ElementKey;
import app.entity.Element;
import app.lock.rule.LockState;
import app.policy.SingleTargetFilter;

final class AccessTargetFilter extends SingleTargetFilter {

    final AccessGrantOp owner;

    AccessTargetFilter(AccessGrantOp owner, ElementKey target, byte... filters) {
        super(target, filters);
        this.owner = owner;
    }

    @Override
    public final LockState lockState(Element targets) {
        return LockState.TARGET;
    }
}
