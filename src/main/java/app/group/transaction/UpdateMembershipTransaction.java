package app.group.transaction;

import app.access.ElementKey;
import app.access.KeyPair;
import errors.ElementNotInCacheException;
import app.fault.SilentAbortException;
import app.group.EntryPage;
import app.group.GroupElement;
import app.group.Role;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.transaction.LockSet;
import app.codec2.Serializer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import lombok.SneakyThrows;
import errors.ElementException;

public final class UpdateMembershipTransaction extends Transaction {

    @Override
    protected final boolean isRetryable() {
        return false;
    }

    @Override
    protected final boolean shouldWrapFailure() {
        return true;
    }

    private HashMap<ElementKey, LockTargetCollector> collectors;

    public UpdateMembershipTransaction(GroupElement groupElement) {
        super(groupElement);
        this.collectors = new HashMap<>();
        for (Role x : groupElement.getGroupRoles().getRoles()) {
            this.collectors.put(x.getOwner(), new LockTargetCollector(this, x.getOwner()));
        }
    }

    @Override
    public final void addStages(ArrayList<TargetFinder> stages) {
        super.addStages(stages);
        stages.addAll(this.collectors.values());
    }

    @Override
    @SneakyThrows(ElementException.class)
    protected final void applyTransition(LockSet result) throws SilentAbortException {
        GroupElement groupElement = (GroupElement) result.getEntries()[0];
        if (groupElement.getGroupRoles().getRoles().isEmpty()) {
            throw new SilentAbortException();
        }
        for (Role role : groupElement.getGroupRoles().getRoles()) {
            LockTargetCollector lockTargetCollector = this.collectors.get(role.getOwner());
            role.getStore().setCounts(lockTargetCollector.targetCount, lockTargetCollector.lockCount);

            ElementKey groupKey = groupElement.getOwner();
            for (ElementKey pageKey : lockTargetCollector.keyMap.keySet()) {
                try {
                    ((EntryPage) result.getMeta(new KeyPair(groupKey, pageKey))).setNextPage(lockTargetCollector.keyMap.get(pageKey));
                } catch (ElementNotInCacheException ignored) {
                }
            }
        }
    }


    @Override
    public final short getTypeId() {
        return 189;
    }
    public UpdateMembershipTransaction() {
    }

    @Override
    public final int readFields(ByteBuffer buf) {
        int level = super.readFields(buf);
        byte fieldCount = buf.get();
        for(int i = 0; i < fieldCount; i++) {
            int size = Serializer.readFieldSize(buf);
            int fieldId = buf.getInt();
            int start = buf.position();
            this.readUnknownField(buf, size, fieldId, level);
            this.readExtraField(buf, start, size, fieldId);
        }

        return level + 1;
    }
    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        byte count = 0;
        int countPos = reserveFieldCount(buffer);
        this.writeFieldGroup(buffer, count, countPos, level);
        return level + 1;
    }
}
