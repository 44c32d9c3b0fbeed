/*
 * Receives the pair relations returned for one member lookup and turns them into membership
 * transactions on the room. For type 66 ids, every memberRefs record with that key id is confirmed
 * or declined. For type 6 ids, the access list grant either leads to a fetch of the linked element
 * or to a repeated batch lookup. A connection error schedules a RetryTask, and a protocol error is
 * rethrown unchecked.
 */
package clearance2;

import lombok.SneakyThrows;
import app.fault.FacadeBaseException;
import app.change.PairRelation;
import app.entity.SessionView;
import app.group.NodeRef;
import app.group.transaction.ConfirmTransaction;
import app.group.transaction.DeclineMembershipTransaction;
import app.keys.KeyGrant;
import app.access.ElementKey;
import app.access.KeyPair;
import net.zalvilix.ItemsListener;
import protocol.BaseRuntimeException;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;
import transaction2.BatchLookupTransaction;
import transaction2.FetchTransaction;

final class SyncListener implements ItemsListener {
    
    final GroupRoom room;

    private final SessionView session;

    private final ElementKey memberId;
    
    SyncListener(GroupRoom room, final ElementKey memberId, SessionView session_) {
        this.room = room;
        this.memberId = memberId;
        this.session = session_;
    }

    
    /**
     * Returns the first relation whose other node, seen from the room's user, equals the id, or
     * null. The parameter shadows the field of the same name.
     */
    private PairRelation findMatching(PairRelation[] arg1, ElementKey memberId) {
        for (PairRelation po : arg1) {
            if (po.getOtherNode(room.getUser()).equals(memberId)) {
                return po;
            }
        }
        return null;
    }
    
    @Override
    @SneakyThrows(FacadeBaseException.class)
    public final void onItems(PairRelation[] arg1) {
        // Type 66 ids are matched against memberRefs records by key id. A match is confirmed with
        // the neighbouring key when it differs from the record's own key, and declined otherwise
        // or when no relation exists.
        if (memberId.matchesType((byte) 66)) {
            if (room.memberRefs != null) {
                // Several records can share one key id, and each is handled on its own.
                for (NodeRef matchRecord : room.memberRefs.values()) {
                    if (matchRecord.getKeyId().equals(memberId)) {
                        PairRelation found = findMatching(arg1, matchRecord.getNodeId());
                        if (found == null) {
                            new DeclineMembershipTransaction(room, matchRecord.getNodeId()).execute();
                        } else {
                            ElementKey freelancerKey = found.getNeighborOf(matchRecord.getNodeId());
                            if (freelancerKey != null && !freelancerKey.equals(matchRecord.getKeyId())) {
                                new ConfirmTransaction(room, matchRecord.getNodeId(), freelancerKey, (byte) 0).execute();
                            } else {
                                new DeclineMembershipTransaction(room, matchRecord.getNodeId()).execute();
                            }
                        }
                    }
                }
                // Type 66 ids never fall through to the type 6 branch.
                return;
            } else {
                return;
            }
        }
        // When the access list has a grant for the id, its public key is matched. With no
        // relation, or when the neighbour is null or equals the grant's link key, a batch lookup
        // for the public key runs; otherwise the pair of public key and neighbour is fetched. Ids
        // of neither type are ignored.
        if (memberId.matchesType((byte) 6)) {
            if (room.accessList != null) {
                KeyGrant disk_ = room.accessList.findEntryFor(memberId);
                if (disk_ != null) {
                    PairRelation answer = findMatching(arg1, disk_.getPublicKey());
                    if (answer == null) {
                        new BatchLookupTransaction(room, disk_.getPublicKey()).execute();
                    } else {
                        ElementKey remoteId = answer.getNeighborOf(disk_.getPublicKey());
                        if (remoteId != null && (disk_.getLinkKey() == null || !remoteId.equals(disk_.getLinkKey().getKey()))) {
                            new FetchTransaction(room, new KeyPair(disk_.getPublicKey(), remoteId)).execute();
                        } else {
                            new BatchLookupTransaction(room, disk_.getPublicKey()).execute();
                        }
                    }
                }
            }
        }
    }

    // Retries the lookup after one minute.
    @Override
    public final void onConnectionError(ChainedIOException ex) {
    	session.getTaskExecutor().submitAfter(60L*1000L, new RetryTask(this, this.memberId));
    }

    @Override
    public final void onProtocolError(RemoteException ex) {
        // Protocol errors are not retried; they surface as an unchecked exception.
        throw new BaseRuntimeException(ex);
    }
}
