/*
 * Reacts to a group element arriving from a metadata request. It unlocks the company's power key
 * and, when the group's role links are outdated for that key, starts a ClearanceMembersTransaction
 * to update the link. Errors and updates are ignored.
 */
package game.action;

import errors.ElementException;
import events2.ElementListener;
import app.entity.Element;
import app.entity2.CompanyElement;
import app.group.GroupElement;

final class ClearanceMemberListener implements ElementListener {
    private final CompanyElement company;

    ClearanceMemberListener(final CompanyElement company) {
        this.company = company;
    }

    @Override
    public final void errorOccurred(ElementException exception) {
    }

    @Override
    public final void elementUpdated(Element element) {
    }

    @Override
    public final void elementArrived(Element element) {
        // Every arrival is assumed to be a GroupElement. Any other type throws ClassCastException.
        final var group = (GroupElement)element;
        final var powerKey = company.unlockPowerKey();
        final var keys = group.getGroupRoles();
        if (keys.isLinkOutdated(powerKey)) {
            // need to share clearance
            new ClearanceMembersTransaction(group, powerKey).activate();
        }
    }
}
