/*
 * Keeps the local session's view of pending relations. It holds a map from pair key to the latest
 * relation, plus two RelationCache indexes: addedIndex for relations that wait on the local side,
 * and removedIndex for relations the local side accepted while the other side is still undecided.
 * loadLists, applyRelations, applyUpdates and the RelationListener created by sendUpdate all feed
 * processUpdates. That method classifies each changed relation by the states of the local hop and
 * its peer, and it may start transactions or metadata requests with callbacks. Listeners get
 * onPendingChanged for each new addition, and onChanged once per full update.
 */
package app.change;

import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Privilege;
import app.codec2.ListenerSet;
import app.entity.SessionHolder;
import app.group.NodeRef;
import app.group.transaction.ConfirmTransaction;
import app.group.transaction.DeclineMembershipTransaction;
import app.group2.InvitationDeclineCommand;
import app.group2.MemberConfirmCommand;
import app.meta.api.MetaProvider;
import app.queue.Transaction;
import session.SessionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.zalvilix.RemoteCallService;
import net.jalriro.address.SharedProxyClient;
import transaction2.BatchLookupTransaction;
import transaction2.FetchTransaction;
import app.lock.request.Signature2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Client-side manager of the {@linkplain PairRelation pending relations} of one session.
 * It keeps two indexes, {@code addedIndex} and {@code removedIndex}, and informs its
 * {@linkplain SessionListener listeners} about changes.
 */
public class PairManager {

    /**
     * Package-visible so that the callbacks in this package log to the same logger.
     */
    static final Logger log = LoggerFactory.getLogger(PairManager.class);

    /**
     * Read once from the active session's user at construction.
     */
    private final ElementKey localId;
    private final RelationCache addedIndex;
    /**
     * Guarded by this. processUpdates removes a key before it reclassifies the relation, and puts
     * it back only in the branches that keep it.
     */
    private final HashMap<PairKey, PairRelation> relations;
    private final RelationCache removedIndex;

    private final ListenerSet<SessionListener> listeners;

    /**
     * Package-visible so that CleanupCallback can fetch group metadata through the same provider.
     */
    final MetaProvider transport;

    private final SessionHolder context;

    public PairManager(MetaProvider transport, SessionHolder manager, SessionListener l) {
        this.transport = transport;
        this.context = manager;
        this.localId = manager.getActiveSession().getUser();
        this.listeners = new ListenerSet<>();
        addedIndex = new RelationCache();
        removedIndex = new RelationCache();
        relations = new HashMap<>();
        // The initial listener is optional; with null, the manager starts with no listeners.
        if (l != null) {
            this.listeners.addListener(l);
        }
    }

    /**
     * The two indexes and the relations map are cleared, so every relation in the lists is
     * applied again.
     */
    public final void loadLists(PendingList[] lists) {
        addedIndex.clear();
        removedIndex.clear();
        synchronized (this) {
            relations.clear();
        }
        if (lists != null) {
            for (PendingList pl : lists) {
                // Per-list notification is off; listeners get a single onChanged at the end. A list
                // read without its pends field has none to apply.
                if (pl.getPends() != null) {
                    applyRelations(false, pl.getPends());
                }
            }
        }

        // onChanged fires even when lists is null or empty, so listeners also see the cleared
        // state.
        notifyListeners();

    }

    /**
     * Applies a batch of relations (updates the index maps).
     *
     * @param pends The pending relations, each with the two nodes "1" and "2".
     */
    public final void applyRelations(boolean notify, Collection<PairRelation> pends) {
        // The collection is copied to an array; an empty collection returns early in
        // processUpdates without any notification.
        processUpdates(notify, pends.toArray(new PairRelation[pends.size()]));
    }

    /**
     * Applies the updates and notifies the listeners.
     */
    public final void applyUpdates(PairRelation... updates) {
        processUpdates(true, updates);
    }

    /**
     * @param updates The updated relations; may be null or empty.
     */
    private void processUpdates(boolean fullUpdate, PairRelation... updates) {

        // Returning here also skips onChanged, so an empty applyUpdates call notifies nobody.
        if (updates == null || updates.length <= 0) {
            return;
        }

        final ArrayList<PairRelation> newAdditions = new ArrayList<>();

        final HashMap<PairKey, PairRelation> updateMap;
        // All map and index changes happen under the instance lock, and listener callbacks run
        // only after the lock is released.
        synchronized (this) {

            updateMap = relations;

            for (PairRelation next : updates) {

                PairKey pendingKey = new PairKey(next);

                PairRelation oldState = updateMap.get(pendingKey);

                // A relation whose pair, states and neighbors all match the stored one is skipped,
                // so delivering the same update again does nothing.
                if (oldState != null && oldState.sameAs(next)) continue;

                // The hop is localId when the relation contains it, and otherwise the relation's
                // first type C node. It is null when neither exists, and such a relation is logged
                // and left untouched.
                ElementKey next_me = next.resolveNextHop(localId);
                if (next_me == null) {
                    log.error("Null me: " + next_me + ", " + localId + ", " + next, new Exception());
                }
                else {

                    // Old index entries and the map entry are dropped before reclassifying, so a
                    // relation that matches no branch below ends up untracked.
                    removedIndex.removeRelation(next, pendingKey, next_me);
                    addedIndex.removeRelation(next, pendingKey, next_me);
                    updateMap.remove(pendingKey);

                    if (next.isConfirmedWith(next_me)) {
                        /*
                         * Confirmed: if the other node is still connected-pending,
                         * request the connection for it.
                         */
                        ElementKey next_other = next.getOtherNode(next_me);
                        // A confirmed relation stays in the map only when a connect is requested
                        // for the other node; otherwise it is dropped.
                        if (next_other.isTypeC() && next.isConnectedPending(next_other)) {
                            requestConnect(next_other, next.getNeighborOf(next_other));
                            updateMap.put(pendingKey, next);
                        }
                    }
                    else if (next.isBothUndecidedOrDeclined()) continue;
                    /*
                     * The other node has declined.
                     */
                    else if (next.isDeclinedBy(next_me)) {
                        ElementKey next_other = next.getOtherNode(next_me);
                        ElementKey forward_me = next.getNeighborOf(next_me);

                        // The other node is type C: a decline transaction runs for it (the type
                        // byte 14 selects InvitationDeclineCommand), and both indexes are cleared
                        // between the two nodes.
                        if (next_other.isTypeC()) {
                            Transaction cleanup;
                            if (next_other.matchesType((byte) 14)) {
                                cleanup = new InvitationDeclineCommand(context.getActiveSession(), next_other);
                            }
                            else {
                                cleanup = new DeclineMembershipTransaction(context.getActiveSession(), next_other);
                            }
                            cleanup.ensureCallback();
                            cleanup.activate();
                            addedIndex.removeBetween(next_me, next_other);
                            removedIndex.removeBetween(next_me, next_other);
                        } else if (next_me.isTypeC()) {

                            NodeRef myNodeRef = context.getActiveSession().getMember(next_me);
                            // Only a group admin whose hop has a neighbor asks for the metadata;
                            // CleanupCallback then gets the other node as its peer.
                            if (myNodeRef != null && myNodeRef.getStatus() == AccessLevel.GROUP_ADMIN 
                                    && forward_me != null) {
                                assert forward_me != null;
                                transport.requestMetaWithCallback(null, new KeyPair(next_me, next.getNeighborOf(next_me)), 
                                        new CleanupCallback(this, myNodeRef, next, next_me, next_other));
                            }
                        }
                        else {
                            new BatchLookupTransaction(context.getActiveSession(), next_other).activate();
                        }
                        // A declined relation is kept in the map whichever sub-case ran.
                        updateMap.put(pendingKey, next);
                    }

                    else if (next.hasType72Neighbor()) {
                        // This branch is reached only after the confirmed, both-undecided and
                        // declined checks. It confirms membership only for a peer with the type
                        // byte 14, but it keeps the relation in the map either way.
                        ElementKey next_peer = next.getOtherNode(next_me);
                        ElementKey peerContact = next_peer;
                        if (peerContact.matchesType((byte) 14)) {
                            (new MemberConfirmCommand(context.getActiveSession(), peerContact, next.getNeighborOf(peerContact)))
                            .activate();
                        }
                        updateMap.put(pendingKey, next);
                    }

                    /*
                     * The local node wants the relation and the other node accepted it:
                     * confirm on the local side.
                     */ 
                    else if (next.isWantsAndPeerAccepted(next_me)) {
                        ElementKey next_peer = next.getOtherNode(next_me);
                        // If the peer is type C, the peer is confirmed; if the local hop is type
                        // C, a connect is requested for it; otherwise the peer and its neighbor
                        // are fetched.
                        if (next_peer.isTypeC()) {
                            (new ConfirmTransaction(context.getActiveSession(), next_peer, next.getNeighborOf(next_peer))).activate();
                        } else if (next_me.isTypeC()) {
                            requestConnect(next_me, next.getNeighborOf(next_me));
                        }
                        else {
                            new FetchTransaction(context.getActiveSession(),
                                    new KeyPair(next_peer, next.getNeighborOf(next_peer))).activate();
                        }
                        updateMap.put(pendingKey, next);
                    }
                    /*
                     * Undecided on the local side: add to the index and inform the listeners.
                     */
                    else if (next.isUndecided(next_me)) {

                        // For a type C hop, the relation is indexed and announced only if the
                        // local member may invite members, yet it is kept in the map in every
                        // case.
                        if (next_me.isTypeC()) {
                            NodeRef myNodeRef = context.getActiveSession().getMember(next_me);
                            if (myNodeRef != null && myNodeRef.getStatus().allows(Privilege.INVITE_MEMBERS)) {
                                addedIndex.addRelation(next_me, pendingKey, next);
                                newAdditions.add(next);
                            }
                        } else {
                            addedIndex.addRelation(next_me, pendingKey, next);
                            newAdditions.add(next);
                        }
                        updateMap.put(pendingKey, next);
                    }
                    /*
                     * Connected pendings: handle only those owned by the current user.
                     */
                    else if (next.isConnectedPending(next_me) && localId.equals(next.getOwnerId())) {
                        addedIndex.addRelation(next_me, pendingKey, next);
                        newAdditions.add(next);
                        updateMap.put(pendingKey, next);
                    }
                    /* 
                     * Already accepted, the other side is still undecided => track them only for removal
                     * from my list:
                     */
                    else if (next.isUndecidedAfterAccept(next_me)) {
                        // Indexed in removedIndex but not kept in the map, so an identical later
                        // update is not caught by sameAs and gets classified again.
                        removedIndex.addRelation(next_me, pendingKey, next);
                    }
                }
            }
        }

        /*
         * Notify the listeners about the new additions.
         */
        for (PairRelation pend : newAdditions) {
            // Each listener gets one call per addition; two additions and three listeners give six
            // onPendingChanged calls.
            for (SessionListener next : listeners) {
                pend.resolveNextHop(localId);
                next.onPendingChanged();
            }

        }
        // applyRelations with notify set to false, as loadLists uses it, skips onChanged here.
        if (fullUpdate) notifyListeners();

    }

    private void requestConnect(ElementKey newResultNode, ElementKey targetSelector) {
        // ConnectAttemptHandler receives the result and connects only when it is a leaf with WRITE
        // access.
        transport.requestMetaWithCallback(null, new KeyPair(newResultNode, targetSelector),
                new ConnectAttemptHandler(this, newResultNode));
    }

    private void notifyListeners() {
        for (SessionListener next : listeners) {
            next.onChanged();

        }
    }

    public final void addListener(SessionListener l) {
        listeners.addListener(l);
    }

    public final void removeListener(SessionListener l) {
        listeners.removeListener(l);
    }

    /**
     * Removes the indexed relations between the local node and the relation's other node.
     */
    public final void refreshNode(PairRelation relation) {
        // The other node is found relative to localId, so localId must be one of the relation's
        // nodes.
        refreshNode(relation.getOtherNode(localId));
    }

    /**
     * Removes the indexed relations between the local node and the target.
     */
    public final void refreshNode(ElementKey target) {
        // The non-short-circuit | clears both caches even when the first one already removed
        // something; listeners are told only if either cache changed.
        if (addedIndex.removeBetween(localId, target) | removedIndex.removeBetween(localId, target)) {
            notifyListeners();
        }
    }

    public final void sendUpdate(NodeLink change, Signature2 creator) {
        // The answer comes back through RelationListener, which applies a returned relation or
        // refreshes the node on a conflict.
        new RemoteCallService(SharedProxyClient.getInstance())
            .subscribe(new RelationListener(this), change, creator);
    }

}
