/*
 * A per-target stage for FlagSetOp that XORs hasLocks with flagged. For example, locks present
 * with flagged false gives TARGET, while equal values give NONE.
 */
package app.sharing;

import app.access.ElementKey;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.lock.rule.LockState;
import app.policy.SingleTargetFilter;

final class FlagTargetFilter extends SingleTargetFilter {

    final FlagSetOp owner;

    FlagTargetFilter(FlagSetOp owner, ElementKey target, byte... filters) {
        super(target, filters);
        this.owner = owner;
    }

    @Override
    public final LockState lockState(Element targets) {
        return (((BaseEntry) targets).hasLocks() ^ owner.flagged) ? LockState.TARGET
                : LockState.NONE;
    }
}
