package app.group;

import app.access.ElementKey;
import app.entity.Element;
import clearance2.ClearanceList;
import clearance2.GroupRoom;
import app.meta.api.MetaProvider;
import events2.ElementListener;
import errors.ConnectionError;
import errors.ElementException;
import game.action.GroupShareTransaction;
import game.action.ItemAppendTransaction;

/**
 * Applies a fetched {@link ValueLeaf} to the role it points to, registers that role
 * with the {@link GroupElement} and passes the session on to the next listener.
 */
final class RequestHandler implements ElementListener {

    /** The parent session. */
    final GroupElement session;

    /** A membership GroupRoom */
    private final GroupRoom connection;

    /** Node reference handed to the role when its key is updated. */
    private final NodeRef config;

    /** The next listener to receive fetched elements. */
    private final ElementListener next;

    /** The head MetaProvider instance for transactions. */
    private final MetaProvider tracker;

    /**
     * Constructs a new RequestHandler.
     * @param session the parent session
     * @param c a GroupRoom
     * @param f node reference handed to the role
     * @param l the next listener to receive fetched elements
     * @param tracker the head MetaProvider for any transactions made
     */
    RequestHandler(GroupElement session, GroupRoom c, NodeRef f, ElementListener l, MetaProvider tracker) {
        this.session = session;
        connection = c;
        config = f;
        next = l;
        this.tracker = tracker;
    }

    /**
     * On arrival the leaf is applied and the session passed on; a ConnectionError caught here
     * reaches the next listener as an error wrapped with this session.
     */
    @Override
    public final void elementArrived(final Element o) {
        try {
            // The cast assumes only ValueLeaf elements are delivered; any other element fails with
            // an uncaught ClassCastException.
            processRequest(connection, config, (ValueLeaf) o);
            next.elementArrived(session);
        } catch (ConnectionError e) {
            next.errorOccurred(new ConnectionError(session, e));
        }
    }

    /**
     * Unlike an arrival, a failed update is dropped: the next listener hears neither the update nor
     * an error.
     */
    @Override
    public final void elementUpdated(final Element o) {
        try {
            processRequest(connection, config, (ValueLeaf) o);
            next.elementUpdated(session);
        } catch (ConnectionError e) {
            // ignore as no copy would have been completed
        }
    }

    /**
     * Updates the key of the role the leaf points to and registers it with the session.
     * If the session has a record that is missing from the room's pending list, an
     * {@link ItemAppendTransaction} is run. Finally the group is shared for the room.
     *
     * @param c  a GroupRoom
     * @param f    node reference handed to the role
     * @param child the fetched leaf
     * @throws ConnectionError if the job failed
     */
    private void processRequest(GroupRoom c, NodeRef f, ValueLeaf child) throws ConnectionError {
        final ElementKey nextChildKey = child.getNextNode();
        final Role n = session.getGroupRoles().getRole(nextChildKey);

        // The role's key is updated before the role is cached with the session, so the cached role
        // already carries the new key.
        n.updateKey(c, f, child);
        session.createCacheRequest(n);
        ElementKey irk = session.getCompanyId();
        if (irk != null) {
            final ClearanceList pl = c.getPendingList();
            // The append runs only when the session has a record and the room either has no
            // pending list or lacks that record in it.
            if (pl == null || pl.findValue(irk) == null) try {
                ItemAppendTransaction transaction = new ItemAppendTransaction(c, session.company);
                // Blocks this listener until the transaction finishes.
                transaction.execute();
            } catch (Exception e) {
                // Any failure of the append, not only interruption, is logged and swallowed, so
                // sharing below still runs.
                GroupElement.LOG.error("Interrupted exception ", e);
            }
        }

        // Sharing runs after every key update that got this far, whether or not the append ran.
        GroupShareTransaction.share(tracker, session.company, session.getOwner(),
                c.getOwner());
    }

    @Override
    public final void errorOccurred(ElementException e) {
        // Only permanent errors evict the cache entry from the room; others leave it in place.
        // Either way the next listener gets the error wrapped with this session.
        if (e.isPermanent()) {
            connection.removeMemberRef(e.getCacheKey());
        }
        next.errorOccurred(new ConnectionError(session, e));
    }
}
