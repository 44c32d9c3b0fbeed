/*
 * Sets an encrypted folder's password to lockState and attaches the folder by name and owner to a
 * group element. The lock set must hold a GroupElement at index 0, used through its NodeHandler
 * side, and the folder at index 1.
 */
package transaction;

import lombok.SneakyThrows;
import errors.ConnectionError;

import app.access.Privilege;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.entity2.NodeHandler;
import app.group.GroupElement;
import app.queue.Transaction;
import app.security.KeysetName;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public class UpdateAccessTransaction extends Transaction {

    @Override
    protected final Privilege[] toLevels(Element[] entries) {
        return new Privilege[]{Privilege.MANAGE_ACCESS_RIGHTS};
    }

    /**
     * SneakyThrows lets a ConnectionError from these calls leave the method undeclared.
     */
    @Override
    @SneakyThrows(ConnectionError.class)
    protected final void applyTransition(LockSet lockSet) {
        Element[] entries = lockSet.getEntries();
        // Entry 0 is cast to GroupElement, so any other node handler type fails here.
        NodeHandler handler = (GroupElement) entries[0];
        EncryptedFolder folder = (EncryptedFolder) entries[1];
        // The password is set before the attach, so the folder carries lockState when it is
        // linked.
        folder.getStorageStrict().setPassword(lockState);
        handler.attachNode(folder.getName(), folder.getOwner());
    }

    @Override
    public final short getTypeId() {
        return 202;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int typeId = Serializer.readTypeId(buffer);
            int length = buffer.getInt();
            int position = buffer.position();
            addExtraField(buffer, typeId, length, level);
            readExtraField(buffer, position, typeId, length);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        writeFieldGroup(buffer, (byte) 0, writeLengthPlaceholder(buffer), level);
        return level + 1;
    }

    private KeysetName lockState;
}
