package app.group.transaction;

import app.access.ElementKey;
import app.entity.Element;
import app.group.AuthKey;
import app.group.EntryPage;
import app.group.GroupElement;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

final class LockTargetCollector extends TargetFinder {

    public int targetCount;
    public int lockCount;
    final UpdateMembershipTransaction outer;

    private ElementKey groupKey;
    HashMap<ElementKey, ElementKey> keyMap;

    public LockTargetCollector(UpdateMembershipTransaction owner, ElementKey groupKey) {
        this.outer = owner;

        this.groupKey = groupKey;
        this.keyMap = new HashMap<>();
    }

    @Override
    public final Collection<ElementKey> findTargets(Element element, boolean isRoot) {
        ElementKey prevPageKey = null;
        if (!isRoot) {
            EntryPage entryPage = (EntryPage) element;
            prevPageKey = entryPage.getPrevPage();
            if (prevPageKey != null) {
                this.keyMap.put(prevPageKey, entryPage.getOwner());
            }
            for (AuthKey authKey : entryPage.getEntries()) {
                if (authKey.isConfirmed()) {
                    this.targetCount++;
                } else {
                    this.lockCount++;
                }
            }
        } else {
            GroupElement groupElement = (GroupElement) element;
            prevPageKey = groupElement.getGroupRoles().getRole(this.groupKey).getStore().getLastPage();
        }
        return prevPageKey == null ? null : new ArrayList<>(Collections.singletonList(prevPageKey));
    }

    @Override
    public final LockState lockState(Element element) {
        boolean isTail = false;
        if (element instanceof EntryPage) {
            isTail = this.keyMap.get(element.getOwner()) != null && ((EntryPage) element).getNextPage() == null;
        }
        return isTail ? LockState.TARGET : LockState.LOCK;
    }
}
