package app.group.transaction;

import app.access.ElementKey;
import errors.ElementException;
import app.change.NodeLink;
import app.change.PairStatus;
import app.codec2.Serializer;
import events2.EventSink;
import app.entity.Element;
import app.group.GroupElement;
import app.group.GroupState;
import app.lock.ItemBatch;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.resources.Messages;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import app.access.KeyPair;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class DeclineMembershipTransaction extends Transaction {

    ElementKey groupKey;
    ArrayList<ElementKey> memberKeys;
    ArrayList<ElementKey> errorKeys;

    public DeclineMembershipTransaction(GroupRoom keySet, ElementKey groupKey) {
        super(keySet);
        this.groupKey = groupKey;
        this.memberKeys = new ArrayList<>();
    }

    @Override
    public final void addStages(ArrayList<TargetFinder> stages) {
        super.addStages(stages);
        stages.add(new DeclineMembershipVisitor(this));
    }

    @Override
    public final ElementKey[] getDependencyKeys() {
        return this.memberKeys.toArray(new ElementKey[this.memberKeys.size()]);
    }

    @Override
    public final String getName() {
        return Messages.translate("Transaction.140");
    }

    @Override
    protected final void applyTransition(LockSet result) {
        GroupRoom groupRoom = (GroupRoom) result.getEntries()[0];
        groupRoom.removeLegacyEntries(this.groupKey);
        groupRoom.removeLegacyMapping(this.groupKey);
        groupRoom.removeMemberRef(this.groupKey);
        this.batch = new ItemBatch(new NodeLink(groupRoom.getUser(), null, this.groupKey, null, PairStatus.DECLINES));
    }

    @Override
    protected final ItemBatch getLockHook() {
        return this.batch;
    }

    @Override
    public final void unlockAll(Element[] locked, Element[] oldClones, EventSink eventSink) {
        super.unlockAll(locked, oldClones, eventSink);
        try {
            GroupElement groupElement = (GroupElement) locked[0].getCache().getMeta(new KeyPair(this.groupKey));
            groupElement.clearDirty();
            if (!groupElement.isInGroup()) {
                ((GroupState) groupElement.getCache().get(groupElement.getLegacyKeyPair())).clearCurrentPeer();
            }
        } catch (ElementException ignored) {
        }
    }

    private ItemBatch batch;

    @Override
    public final short getTypeId() {
        return 140;
    }

    public DeclineMembershipTransaction() {
    }

    @Override
    public final int readFields(ByteBuffer buf) {
        int level = super.readFields(buf);
        byte fieldCount = buf.get();
        for(int i = 0; i < fieldCount; i++) {
            int size = Serializer.readFieldSize(buf);
            int fieldId = buf.getInt();
            int start = buf.position();
            switch(fieldId) {
                case -1420601579:
                    this.batch = (ItemBatch)BaseMessage.deserialize(buf);
                    break;
                case 506342240:
                    this.groupKey = ElementKey.read(buf);
                    break;
                default:
                    this.readUnknownField(buf, size, fieldId, level);
            }

            this.readExtraField(buf, start, size, fieldId);
        }

        return level + 1;
    }
    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        byte count = 0;
        int countPos = reserveFieldCount(buffer);
        int fieldPos;
        if(this.batch != null) {
            count = 1;
            fieldPos = beginField(buffer, -1420601579);
            this.batch.toBytes(buffer);
            endField(buffer, fieldPos);
        }

        if(this.groupKey != null) {
            ++count;
            fieldPos = beginField(buffer, 506342240);
            this.groupKey.write(buffer);
            endField(buffer, fieldPos);
        }

        writeFieldGroup(buffer, count, countPos, level);
        return level + 1;
    }
}
