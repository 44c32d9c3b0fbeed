package app.group;

import app.entity.Element;
import app.keyset.MemberRecord;
import events2.ElementListener;
import errors.ConnectionError;
import errors.ElementException;

/**
 * Called after a {@link GroupState} has been fetched: applies the member record to it
 * and delivers the resulting role to the {@link GroupElement}.
 */
final class ApplyHandler implements ElementListener {

    /** The parent session. */
    final GroupElement session;

    /** The member record applied to the fetched state. */
    private final MemberRecord state;

    /** The next listener to receive fetched elements. */
    private final ElementListener next;

    /**
     * Constructs a new ApplyHandler.
     * @param session the parent session
     * @param m the member record to apply
     * @param l the next listener to receive fetched elements
     */
    ApplyHandler(GroupElement session, MemberRecord m, ElementListener l) {
        this.session = session;
        state = m;
        next = l;
    }

    /**
     * A failed update is dropped: the next listener hears neither the update nor an error.
     */
    @Override
    public final void elementUpdated(final Element o) {
        try {
            applyState(state, o);
            next.elementUpdated(session);
        } catch (ConnectionError e) {
            // ignore as no copy would have been completed
        }
    }

    /**
     * A failed arrival is routed through errorOccurred, so the next listener receives it wrapped
     * with this session.
     */
    @Override
    public final void elementArrived(final Element o) {
        try {
            applyState(state, o);
            next.elementArrived(session);
        } catch (ConnectionError e) {
            errorOccurred(e);
        }
    }

    private void applyState(MemberRecord state, Element childState) throws ConnectionError {
        // The cast requires a GroupState. setKey must run before deliver, since deliver hands over
        // the current role that setKey sets.
        GroupState mr = (GroupState) childState;
        mr.setKey(state);
        mr.deliver(session);
    }

    @Override
    public final void errorOccurred(ElementException e) {
        next.errorOccurred(new ConnectionError(session, e));
    }
}
