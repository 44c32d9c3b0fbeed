package app.group.transaction;

import errors.ElementDeletedException;
import errors.ElementException;
import app.entity.Element;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import security.clearance.ProxyRecord;

import java.util.ArrayList;
import java.util.Collection;

final class DeclineMembershipVisitor extends TargetFinder {

    final DeclineMembershipTransaction owner;

    DeclineMembershipVisitor(DeclineMembershipTransaction owner) {
        this.owner = owner;
    }

    @Override
    public final Collection findTargets(Element cacheable, boolean isRoot) {
        return null;
    }

    @Override
    public final void handleError(ElementException error) {
        if (error instanceof ElementDeletedException) {
            if (this.owner.errorKeys == null) {
                this.owner.errorKeys = new ArrayList<>();
            }
            this.owner.errorKeys.add(error.getCacheKey());
        }
    }

    @Override
    public final LockState lockState(Element cacheable) {
        if (cacheable instanceof ProxyRecord) {
            ProxyRecord proxyRecord = (ProxyRecord) cacheable;
            if (proxyRecord.getPeer().equals(this.owner.groupKey)) {
                this.owner.memberKeys.add(proxyRecord.getOwner());
            }
        }
        return LockState.NONE;
    }
}
