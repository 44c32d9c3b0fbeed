package app.group.transaction;

import app.access.ElementKey;
import app.access.KeyPair;
import app.activity.MarkerRecord;
import app.activity.Record;
import errors.ConnectionError;
import app.change.NodeLink;
import app.change.PairStatus;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.fault.FacadeBaseException;
import app.group.EntryPage;
import app.group.GroupElement;
import app.group.Role;
import app.group.ValueLeaf;
import app.lock.ItemBatch;
import app.lock.request.SerializableSignature;
import app.lock.rule.TargetFinder;
import app.policy.MappedSubstitution;
import app.queue.Transaction;
import app.resources.Messages;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import lombok.SneakyThrows;
import errors.ElementException;

public class RemoveMemberTransaction extends Transaction {

    static final boolean assertionsDisabled = !RemoveMemberTransaction.class.desiredAssertionStatus();
    private static final Logger log = LoggerFactory.getLogger(RemoveMemberTransaction.class);
    private ItemBatch batch;
    private PrivateKey signature;
    private ArrayList<MappedSubstitution> checkers;
    private HashMap<ElementKey, ElementKey> roleMap;
    private String label;
    HashMap<ElementKey, ElementKey> memberMap;
    HashMap<ElementKey, ElementKey> extraMap;
    private boolean enabled;

    public RemoveMemberTransaction(ElementKey key, ValueLeaf member, ElementKey roleKey) {
        super(member.getSession(), key, key);
        this.roleMap = new HashMap<>();
        this.roleMap.put(member.getOwner(), roleKey);
        this.label = null;
        this.memberMap = new HashMap<>();
        this.memberMap.put(member.getOwner(), member.getParentKey());
        this.initCheckers(this.memberMap, member.getNextNode());
        this.extraMap = new HashMap<>();
        this.enabled = true;
    }

    @Override
    protected final boolean shouldWrapFailure() {
        return this.enabled;
    }

    protected void initCheckers(HashMap<ElementKey, ElementKey> memberMap, ElementKey... targetKeys) {
        this.checkers = new ArrayList<>();
        for (ElementKey targetKey : targetKeys) {
            this.checkers.add(new MappedSubstitution(targetKey, memberMap.keySet()));
        }
    }

    @Override
    public final ElementKey[] getDependencyKeys() {
        ArrayList<ElementKey> tmp = new ArrayList<>(this.memberMap.keySet());
        for (MappedSubstitution mappedSubstitution : this.checkers) {
            mappedSubstitution.copyRestored(tmp);
        }
        return tmp.toArray(new ElementKey[tmp.size()]);
    }

    @Override
    public void addStages(ArrayList<TargetFinder> stages) {
        super.addStages(stages);
        for (MappedSubstitution mappedSubstitution : this.checkers) {
            stages.add(mappedSubstitution);
        }
        stages.add(new RemoveMemberTracker(this));
    }

    @Override
    protected boolean isRetryable() {
        return false;
    }

    @Override
    public String getName() {
        return Messages.translate("RemoveMemberTransaction.name");
    }

    @Override
    @SneakyThrows(ElementException.class)
    protected void applyTransition(LockSet result) throws ConnectionError, FacadeBaseException {
        GroupElement groupElement = (GroupElement) result.getMeta(new KeyPair(this.key));
        ElementKey groupKey = groupElement.getOwner();
        ArrayList<NodeLink> changes = new ArrayList<>();
        for (Map.Entry<ElementKey, ElementKey> entry : this.memberMap.entrySet()) {
            EntryPage entryPage = (EntryPage) result.getMeta(new KeyPair(groupKey, entry.getValue()));
            if (entryPage.removeEntry(groupElement.getRole(this.extraMap.get(entry.getKey())).getStore(), entry.getKey()) == null) {
                log.warn("Removed null membership " + entry.getKey() + ", " + entry.getValue() + ", " + groupKey);
            }
            changes.add(new NodeLink(groupKey, entry.getKey(), this.roleMap.get(entry.getKey()), this.label, PairStatus.DECLINES));
        }
        this.batch = new ItemBatch(changes);
        Role current = groupElement.requireAdminRole();
        for (MappedSubstitution mappedSubstitution : this.checkers) {
            mappedSubstitution.restoreItems(result, groupElement);
            if (mappedSubstitution.hasSubstitutions()) {
                if (mappedSubstitution.getRootItem().equals(current.getOwner())) {
                    this.signature = current.getKeyInfo();
                }
                mappedSubstitution.applySubstitutions(groupElement, result);
            }
        }
    }

    @Override
    public final Record readFirst(Element[] elements) throws ConnectionError {
        return this.signature == null ? super.readFirst(elements) : new MarkerRecord(new SerializableSignature(((GroupElement) elements[0]).requireAdminRole(), ((GroupElement) elements[0]).getOwner(), this.signature));
    }

    @Override
    protected final ItemBatch getLockHook() {
        return this.batch;
    }

    @Override
    public short getTypeId() {
        return 178;
    }

    public RemoveMemberTransaction() {
    }

    @Override
    public int readFields(ByteBuffer buf) {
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
                case -902327211:
                    this.enabled = Serializer.readBoolean(buf);
                    break;
                case 395858428:
                    int mapSize = Serializer.readCount(buf);
                    this.roleMap = new HashMap<>(mapSize);

                    for(int j = 0; j < mapSize; ++j) {
                        ElementKey memberKey = ElementKey.read(buf);
                        ElementKey roleKey = ElementKey.read(buf);
                        this.roleMap.put(memberKey, roleKey);
                    }
                    break;
                case 1391929303:
                    this.signature = PrivateKey.decode(buf);
                    break;
                default:
                    this.readUnknownField(buf, size, fieldId, level);
            }

            this.readExtraField(buf, start, size, fieldId);
        }

        return level + 1;
    }
    @Override
    public int writeFields(ByteBuffer buffer) {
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

        if(this.roleMap != null) {
            ++count;
            fieldPos = beginField(buffer, 395858428);
            int i = this.roleMap.size();
            Serializer.writeCount(i, buffer);

            for (Map.Entry<ElementKey, ElementKey> entry : this.roleMap.entrySet()) {
                ElementKey entryKey = entry.getKey();
                ElementKey entryValue = entry.getValue();
                entryKey.write(buffer);
                entryValue.write(buffer);
                --i;
            }

            if(!assertionsDisabled && i != 0) {
                throw new AssertionError();
            }

            endField(buffer, fieldPos);
        }

        if(this.signature != null) {
            ++count;
            fieldPos = beginField(buffer, 1391929303);
            this.signature.writeTo(buffer);
            endField(buffer, fieldPos);
        }

        ++count;
        fieldPos = beginField(buffer, -902327211);
        Serializer.writeBoolean(this.enabled, buffer);
        endField(buffer, fieldPos);
        writeFieldGroup(buffer, count, countPos, level);
        return level + 1;
    }
}
