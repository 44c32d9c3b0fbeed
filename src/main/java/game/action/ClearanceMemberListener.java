package game.action;

import errors.ElementException;
import events2.ElementListener;
import app.entity.Element;
import app.entity2.CompanyElement;
import app.group.GroupElement;

final class ClearanceMemberListener implements ElementListener {
    private final CompanyElement session;

    ClearanceMemberListener(final CompanyElement session) {
        this.session = session;
    }

    @Override
    public final void errorOccurred(ElementException exception) {
    }

    @Override
    public final void elementUpdated(Element element) {
    }

    @Override
    public final void elementArrived(Element element) {
        final var cel = (GroupElement)element;
        // The power key is unlocked on each callback. A transaction starts only when the member
        // ids report that they need clearance for it.
        final var powerKey = session.unlockPowerKey();
        final var keys = cel.getGroupRoles();
        if (keys.isLinkOutdated(powerKey)) {
            // need to share clearance
            new ClearanceMembersTransaction(cel, powerKey).activate();
        }
    }
}
