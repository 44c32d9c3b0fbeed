package clearance2;

import lombok.SneakyThrows;
import app.fault.FacadeBaseException;
import app.entity.Element;
import app.entity2.CompanyElement;
import errors.ElementException;
import game.action.RemoveWelcomeIdTransaction;
import events2.ElementListener;
import app.access.ElementKey;

/**
 * Visits a fetched pending request and removes the member from its welcomed ids when the caller owns the request
 * and it lists that member.
 */
final class MembershipVisitor implements ElementListener {

    final GroupRoom parent;
    
    private final ElementKey memberId;
    
    MembershipVisitor(GroupRoom parent, final ElementKey keyId) {
        this.parent = parent;
        this.memberId = keyId;
    }

    @Override
    @SneakyThrows(FacadeBaseException.class)
    public final void elementArrived(Element elt) {
        CompanyElement ele = (CompanyElement) elt;
        if (ele.isOwner()) {
            for (ElementKey elementKey2 : ele.fetchRecord()) {
                if (elementKey2.equals(memberId)) {
                    // Runs once per matching entry, so a member listed twice is removed twice.
                    new RemoveWelcomeIdTransaction(ele, memberId).execute();
                }
            }
        }
    }

    @Override
    public final void elementUpdated(Element elt) {
    }

    @Override
    public final void errorOccurred(ElementException e) {

    }

}
