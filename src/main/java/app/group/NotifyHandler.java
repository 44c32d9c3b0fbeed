package app.group;

import app.access.ElementKey;
import app.entity.Element;
import clearance2.GroupRoom;
import events2.ElementListener;
import errors.ElementException;
import app.group.transaction.SetMemberRoleTransaction;

/**
 * Starts a {@link SetMemberRoleTransaction} for a fetched {@link ValueLeaf}.
 * Updates and errors are ignored.
 */
final class NotifyHandler implements ElementListener {

    /** The parent session. */
    final GroupElement session;

    /** A membership GroupRoom */
    private final GroupRoom connection;

    /** Key passed on to the transaction. */
    private final ElementKey memberList;

    /** The role passed on to the transaction. */
    private final Role peer;

    /**
     * Constructs a new NotifyHandler.
     * @param session the parent session
     * @param c a GroupRoom
     * @param f key passed on to the transaction
     * @param peer the Role with the relevant data
     */
    NotifyHandler(GroupElement session, GroupRoom c, ElementKey f, Role peer) {
        this.session = session;
        connection = c;
        memberList = f;
        this.peer = peer;
    }

    @Override
    public final void errorOccurred(ElementException e) {
        return;
    }

    /**
     * Updates start no transaction.
     */
    @Override
    public final void elementUpdated(final Element o) {
    }

    @Override
    public final void elementArrived(final Element o) {
        // Only an arrival starts the transaction. The cast requires a ValueLeaf; any other element
        // fails with ClassCastException.
        ValueLeaf child = (ValueLeaf) o;
        final ElementKey hashId = child.getNodeKey();
        final ElementKey nextNode = child.getNextNode();

        // The transaction is started without waiting for its completion.
        new SetMemberRoleTransaction(connection.getSession(), session.getOwner(),
                connection.getOwner(), hashId, memberList, nextNode, peer).activate();
    }

}
