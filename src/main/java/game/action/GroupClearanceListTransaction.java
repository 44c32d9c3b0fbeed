/*
 * Grants a friend clearance on a group. applyTransition builds an ExtendedRecord for the friend's
 * owner and key info, adds it to the lock set and the group's clearance map, and prepares a
 * PairInvite in result for getLockHook. When a group key from an existing relation is known, the
 * invite also names it. onError turns a RelationConflict into an abort when the relation is
 * already done. When the conflicting relation points to a different neighbor, it instead starts a
 * new transaction built from that relation and moves the callback to it. All four fields are
 * serialized, so parentGroup and friend carry over into a restored instance.
 */
package game.action;

import app.access.ElementKey;
import app.change.PairInvite;
import app.change.PairRelation;
import app.change.RelationConflict;
import app.codec2.ValueUtils;
import app.codec2.Serializer;
import app.entity.SessionContext;
import app.entity2.SecureElement;
import app.fault.AbortException;
import app.fault.PartialFailure;
import app.group.GroupElement;
import app.lock.ItemBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.queue.Transaction;
import app.resources.Messages;
import security.clearance.ExtendedRecord;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

/**
 * Share with user info about group.
 */
public class GroupClearanceListTransaction extends Transaction {
    private static final Logger logger = LoggerFactory.getLogger(GroupClearanceListTransaction.class);
    private ItemBatch result;
    /**
     * Kept so onError can build a replacement transaction for the same group and friend.
     */
    private GroupElement parentGroup;
    private SecureElement friend;
    /**
     * Null on the two-argument path. The three-argument constructor sets it to the kept relation's
     * neighbor of its result node, and the invite then carries it.
     */
    private ElementKey group;

    private GroupClearanceListTransaction(final GroupElement group, final SecureElement friend) {
        // The base transaction takes the group's session, user and owner.
        super(group.getSession(), group.getUser(), group.getOwner());
        parentGroup = group;
        this.friend = friend;
    }

    private GroupClearanceListTransaction(final GroupElement group, final SecureElement friend, final PairRelation rel) {
        this(group, friend);
        // Runs after the delegated constructor, so group is the only field that differs from the
        // plain case.
        this.group = rel.getNeighborOf(rel.getResultNode());
    }

    @Override
    protected final void applyTransition(final LockSet lockSet) {
        // This local shadows the field of the same name. Below, this.group refers to the key
        // field.
        final var group = (GroupElement)lockSet.getEntries()[0];
        final var clearances = group.getClearances();
        final var record = new ExtendedRecord(
                group.getOwner(),
                friend.getOwner(),
                friend.getKeyInfo(),
                (SessionContext)group.getSession()
        );
        // The certificate is set only when the group has a company entry. It is read twice, so
        // both calls must agree.
        if (group.getCompany() != null) {
            record.setCertificate(group.getCompany());
        }
        // The same record instance is added to the lock set and then stored under the friend's
        // owner in the clearance map.
        lockSet.addElement(record);
        clearances.putClearance(friend.getOwner(), record);
        // prepare notification message which must be sent
        if (this.group == null) {
            result = new ItemBatch(new PairInvite(
                    rootId,
                    group.getOwner(),
                    friend.getOwner(),
                    Messages.translate("CreateGroupClearanceListTransaction.GroupShareAffectMessage"),
                    record.getOwner()
            ));
        } else {
            result = new ItemBatch(new PairInvite(
                    rootId,
                    group.getOwner(),
                    friend.getOwner(),
                    Messages.translate("CreateGroupClearanceListTransaction.GroupShareAffectMessage"),
                    record.getOwner(),
                    this.group
            ));
        }
    }

    @Override
    public final synchronized void onError(final Throwable throwable) {
        if (throwable instanceof RelationConflict) {
            final var relationConflict = (RelationConflict)throwable;
            logger.warn("Relation already exists : " + relationConflict.getMessage() + "\nUpdate of the relation will be triggerd !");
            // An already completed relation is reported as an AbortException wrapping the
            // conflict, not as the raw conflict.
            if (relationConflict.isAlreadyDone()) {
                super.onError(new AbortException(throwable));
                return;
            } else {
                // Compares the relation's neighbor of key with the stored group key. When they
                // match, control falls through and the original conflict is reported unchanged.
                if (!ValueUtils.isSame(relationConflict.getRelation().getNeighborOf(key), group)) {
                    // the existing relation points elsewhere: retry based on it
                    final var relationKept = relationConflict.getRelation();
                    final var trans = new GroupClearanceListTransaction(parentGroup, friend, relationKept);
                    // The callback moves before activation, so completion of the retry reaches the
                    // callback this transaction held.
                    moveCallbackTo(trans);
                    trans.activate();
                    // The PartialFailure carries both the conflict and the new transaction.
                    super.onError(new PartialFailure(throwable, trans));
                    return;
                }
            }
        }
        // Any other throwable, and any conflict whose relation already matches, goes to the base
        // handler unchanged.
        super.onError(throwable);
    }

    @Override
    protected final ItemBatch getLockHook() {
        return result;
    }

    @Override
    public final short getTypeId() {
        return 290;
    }

    /**
     * Leaves every field null until readFields fills the ones present in the buffer.
     */
    public GroupClearanceListTransaction() {}

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            // each field: length, id, payload
            int length = Serializer.readLength(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            switch (fieldId) {
                case -2012265603:
                    parentGroup = (GroupElement) BaseMessage.deserialize(buffer);
                    break;
                case -1964703567:
                    friend = (SecureElement) BaseMessage.deserialize(buffer);
                    break;
                case -1610409978:
                    group = ElementKey.readFrom(buffer);
                    break;
                case -1420601579:
                    result = (ItemBatch) BaseMessage.deserialize(buffer);
                    break;
                default:
                    readUnknownField(buffer, length, fieldId, level);
                    break;
            }
            finishField(buffer, position, length, fieldId);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        byte count = 0;
        int countPosition = reserveFieldCount(buffer);
        if (result != null) {
            count = 1;
            // Fields are written in the order result, group, parentGroup, friend. readFields
            // matches them by id, so order does not matter to it.
            int start = beginField(buffer, -1420601579);
            result.toBytes(buffer);
            endField(buffer, start);
        }
        if (group != null) {
            // The count grows by one for each non-null field and reaches at most four.
            count++;
            int start = beginField(buffer, -1610409978);
            group.writeTo(buffer);
            endField(buffer, start);
        }
        if (parentGroup != null) {
            count++;
            int start = beginField(buffer, -2012265603);
            parentGroup.toBytes(buffer);
            endField(buffer, start);
        }
        if (friend != null) {
            count++;
            int start = beginField(buffer, -1964703567);
            friend.toBytes(buffer);
            endField(buffer, start);
        }
        writeFieldGroup(buffer, count, countPosition, level);
        return level + 1;
    }
}
