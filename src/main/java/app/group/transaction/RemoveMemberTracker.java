package app.group.transaction;

import app.access.ElementKey;
import app.entity.Element;
import app.group.EntryPage;
import app.group.ValueLeaf;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.util.ArrayList;
import java.util.Collection;

final class RemoveMemberTracker extends TargetFinder {

    final RemoveMemberTransaction owner;

    RemoveMemberTracker(RemoveMemberTransaction owner) {
        this.owner = owner;
    }

    @Override
    public final Collection<ElementKey> findTargets(Element element, boolean isRoot) {
        if (!isRoot) {
            if (element instanceof ValueLeaf) {
                ValueLeaf member = (ValueLeaf) element;
                this.owner.extraMap.put(member.getOwner(), member.getNextNode());
            }
            return null;
        }
        ArrayList<ElementKey> opCodesSet = new ArrayList<>(this.owner.memberMap.size());
        for (ElementKey addrSet : this.owner.memberMap.values()) {
            if (!opCodesSet.contains(addrSet)) {
                opCodesSet.add(addrSet);
            }
        }
        opCodesSet.addAll(this.owner.memberMap.keySet());
        return opCodesSet;
    }

    @Override
    public final LockState lockState(Element element) {
        return element instanceof EntryPage ? LockState.TARGET : LockState.NONE;
    }
}
