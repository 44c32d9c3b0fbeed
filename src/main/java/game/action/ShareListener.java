package game.action;

import app.access.ElementKey;
import errors.ElementException;
import events2.ElementListener;
import app.entity.Element;
import app.entity2.CompanyElement;

/**
 * This is a callback that re-runs the share only when the group element is delivered to
 * elementArrived.
 */
final class ShareListener implements ElementListener {
    private final ElementKey user;
    private final ElementKey friend;

    ShareListener(final ElementKey user, final ElementKey friend) {
        this.user = user;
        this.friend = friend;
    }

    @Override
    public final void errorOccurred(ElementException exception) {
    }

    @Override
    public final void elementUpdated(Element element) {
    }

    @Override
    public final void elementArrived(Element element) {
        // The delivered element is assumed to be a CompanyElement. Any other type throws
        // ClassCastException.
        var company = (CompanyElement)element;
        // check if conditions for share are still satisfied
        if (company.getAdminIds().contains(user) && !company.isWelcomed(friend)) {
            // perform the sharing
            new GroupShareTransaction(company, friend).activate();
        }
    }
}
