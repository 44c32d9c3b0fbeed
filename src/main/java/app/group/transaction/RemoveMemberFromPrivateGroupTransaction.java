package app.group.transaction;

import app.access.ElementKey;
import app.access.KeyPair;
import errors.ConnectionError;
import errors.WrappedCacheException;
import app.codec2.Serializer;
import app.fault.FacadeBaseException;
import app.group.GroupElement;
import app.group.Role;
import app.group.ValueLeaf;
import app.lock.rule.TargetFinder;
import app.meta.api.MetaProvider;
import app.policy.TargetNameRef;
import app.protocol.CryptoException;
import app.resources.Messages;
import app.security.SymmetricKey;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import lombok.SneakyThrows;
import errors.ElementException;

public class RemoveMemberFromPrivateGroupTransaction extends RemoveMemberTransaction {

    static final boolean assertionsDisabled = !RemoveMemberFromPrivateGroupTransaction.class.desiredAssertionStatus();
    private ArrayList<TargetNameRef> targets;

    public RemoveMemberFromPrivateGroupTransaction(ElementKey key, ValueLeaf leaf, ElementKey targetRoleKey) {
        super(key, leaf, targetRoleKey);
    }

    @Override
    protected final void initCheckers(HashMap<ElementKey, ElementKey> memberMap, ElementKey... targetKeys) {
        super.initCheckers(memberMap, targetKeys);
        this.targets = new ArrayList<>();
        for (ElementKey elementKey : targetKeys) {
            this.targets.add(new TargetNameRef(elementKey));
        }
    }

    @Override
    public final void addStages(ArrayList<TargetFinder> stages) {
        super.addStages(stages);
        for (TargetNameRef ref : this.targets) {
            stages.add(ref);
        }
    }

    @Override
    protected final boolean isRetryable() {
        return false;
    }

    @Override
    public final String getName() {
        return Messages.translate("RemoveMemberFromPrivateGroupTransaction.name");
    }

    @Override
    @SneakyThrows(ElementException.class)
    protected final void applyTransition(LockSet result) throws ConnectionError, FacadeBaseException {
        super.applyTransition(result);
        try {
            GroupElement groupElement = (GroupElement) result.getMeta(new KeyPair(this.key));
            Role role = groupElement.loadRootElement();
            if (role == null) {
                throw new FacadeBaseException("current role == null");
            } else if (!assertionsDisabled && !(role.isGroupAdmin() && role.isReadable())) {
                throw new AssertionError();
            } else {
                result.addAll(groupElement.getCache());
                for (TargetNameRef ref : this.targets) {
                    try {
                        SymmetricKey symmetricKey = groupElement.fetchState();
                        SymmetricKey rotated = symmetricKey.rotate();
                        groupElement.getStorageStrict().setInnerKey(rotated);
                        groupElement.getGroupRoles().updateRoleKeys(symmetricKey, rotated);

                        Role otherRole = groupElement.getGroupRoles().getRole(ref.name);
                        otherRole.getStore().rekeyChain(result, groupElement.getOwner(), rotated);
                        otherRole.getStore().verifyLinks((MetaProvider) result, groupElement.getOwner(), rotated);

                    } catch (CryptoException e) {
                        throw new WrappedCacheException(e);
                    }
                }
            }
        } catch (WrappedCacheException e2) {
            throw new FacadeBaseException(e2);
        }
    }

    @Override
    public final short getTypeId() {
        return 177;
    }

    public RemoveMemberFromPrivateGroupTransaction() {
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
