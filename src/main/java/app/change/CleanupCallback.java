/*
 * Handles the answer to the metadata request that PairManager issues for a declined relation whose
 * local hop is a group node where the local member is group admin. If the request fails because
 * the element was deleted, it reloads the group's root role by the admin's node id. If that role
 * still has admin rights, it sends a DECLINES link through the remote call service, signed with
 * the role's signature. If a ValueLeaf arrives instead, it starts a member-removal transaction for
 * the peer, and the type code of the local key picks the variant.
 */
package app.change;

import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.group.GroupElement;
import app.group.NodeRef;
import app.group.Role;
import app.group.ValueLeaf;
import app.group.transaction.RemoveMemberFromPrivateGroupTransaction;
import app.group.transaction.RemoveMemberTransaction;
import events2.ElementListener;
import errors.ElementDeletedException;
import errors.ElementException;
import net.zalvilix.RemoteCallService;
import net.jalriro.address.SharedProxyClient;

/** Listener used when the other node declined a relation of a group that the local user administers. */
final class CleanupCallback implements ElementListener {

    private final PairRelation relation;
    private final NodeRef admin;
    final PairManager manager;
    private final ElementKey self;
    private final ElementKey peer;

    /**
     * net becomes manager, pend becomes relation, me becomes self and next_other becomes peer;
     * PairManager passes the local hop and the other node of the declined relation.
     */
    CleanupCallback(PairManager net, NodeRef admin, PairRelation pend, ElementKey me, ElementKey next_other) {
        manager=net;
        this.admin = admin;
        this.relation = pend;
        this.self = me;
        this.peer = next_other;
    }

    @Override
    public final void errorOccurred(ElementException error) {
        // Only a deletion error is handled; any other error that reaches this listener is ignored.
        if (error instanceof ElementDeletedException) {
            ElementKey deletedNode = error.getCacheKey();
            try {
                // These assertions restate the conditions under which PairManager creates this
                // callback, and they run only when assertions are enabled.
                assert admin.getStatus() == AccessLevel.GROUP_ADMIN;
                assert relation.isDeclinedBy(admin.getNodeId());
                assert relation.getNeighborOf(admin.getNodeId()).equals(deletedNode);
                GroupElement g = (GroupElement) manager.transport.requestMeta(null, new KeyPair(admin.getNodeId()));
                Role role = g.loadRootElement();

                if (role.isGroupAdmin()) {
                    // The link is built from the result node, the deleted key, the result node's
                    // other node and no description, with the status DECLINES.
                    NodeLink update = new NodeLink(relation.getResultNode(), deletedNode, 
                            relation.getOtherNode(relation.getResultNode()), null, PairStatus.DECLINES);
                    new RemoteCallService(SharedProxyClient.getInstance())
                        .subscribe(null, update, role.getSignature());
                }
            } catch (ElementException e) {
                // A failed fetch or load is logged as a warning and not rethrown, so the listener
                // returns normally.
                PairManager.log.warn("Could not clean " + relation, e);
            }
        }
    }

    @Override
    public final void elementUpdated(Element updated) {
    }

    @Override
    public final void elementArrived(Element arrived) {
        // Only an arrived ValueLeaf triggers removal. Type code 12 selects the private-group
        // transaction.
        if (arrived instanceof ValueLeaf) {
            ValueLeaf u = (ValueLeaf) arrived;
            if (self.getTypeCode() == 12) {
                (new RemoveMemberFromPrivateGroupTransaction(self, u, this.peer)).activate();
            }
            else {
                (new RemoveMemberTransaction(self, u, this.peer)).activate();
            }
        }
    }

}
