/*
 * The constructor builds a DeviceRegisterFilter keyed on the group's owner with type code 40, and
 * addStages appends that filter after the superclass's stages. applyTransition then collects the
 * group's children of the same type and, from that result, either creates and links a new registry
 * or updates the single existing one. keyPair starts null and is set only once applyTransition has
 * run.
 */
package app.device2;

import app.access.KeyPair;
import app.codec2.Serializer;
import app.entity.Element;
import app.lock.rule.TargetFinder;
import app.policy.ChildSelector;
import app.queue.Transaction;
import app.transaction.LockSet;
import app.certificate.ByteBlob;
import app.crypto.PrivateKey;
import clearance2.GroupRoom;
import device.DeviceRegistry;
import errors.MultipleElementException;
import lombok.SneakyThrows;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the group's device registry on first use. Otherwise it refreshes the existing one, and
 * keyPair always ends up holding the registry's key pair.
 */
public class DeviceRegisterOp extends Transaction {

    private PrivateKey storage;
    private ByteBlob directory;
    private ChildSelector filterOp;
    private KeyPair keyPair;

    public DeviceRegisterOp(GroupRoom target, PrivateKey storageKey, ByteBlob index) {
        super(target);
        storage = storageKey;
        directory = index;
        // The filter uses the same type code 40 that applyTransition collects and asserts on, so
        // the stage and the lookup select the same kind of child.
        filterOp = new DeviceRegisterFilter(this, target.getOwner(), (byte) 40);
    }

    public final KeyPair getKeyPair() {
        return keyPair;
    }

    @Override
    public final void addStages(ArrayList<TargetFinder> stages) {
        super.addStages(stages);
        stages.add(filterOp);
    }

    @Override
    @SneakyThrows(MultipleElementException.class)
    protected final void applyTransition(LockSet working) {
        Element[] deps = working.getEntries();
        GroupRoom group = (GroupRoom) deps[0];
        List<DeviceRegistry> devices = group.getSlots().collect(working, group, group.getUser(), new byte[] { 40 });
        // On an empty result a new registry is built from storage and directory and added to the
        // lock set. Its key element is then linked into the group's slots, so later collections
        // find it.
        if (devices.size() == 0) {
            DeviceRegistry reg = new DeviceRegistry(group, storage, directory);
            keyPair = reg.getKeyPair();
            assert (keyPair.getElement().matchesType((byte) 40));
            working.addElement(reg);
            group.getSlots().addChild(keyPair.getElement());
        } else {
            // More than one registry breaks an invariant that is checked only when assertions are
            // on; otherwise the first one found is updated.
            assert (devices.size() == 1);
            DeviceRegistry reg = devices.get(0);
            keyPair = reg.getKeyPair();
            reg.setConfigAndState(storage, directory);
        }
    }

    @Override
    public final short getTypeId() {
        return 268;
    }

    public DeviceRegisterOp() {}

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readFieldLength(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            addExtraField(buffer, length, fieldId, level);
            readExtraField(buffer, position, length, fieldId);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        writeFieldGroup(buffer, (byte) 0, writeLengthPlaceholder(buffer), level);
        return level + 1;
    }

}
