/*
 * Attaches an encrypted folder to a secure element: it sets the folder's password to lockState,
 * records the folder owner with lockState's key in a clearance list and attaches the folder by
 * name and owner. The lock set must hold the secure element, the clearance list and the folder at
 * indices 0, 1 and 2.
 */
package transaction;

import lombok.SneakyThrows;
import errors.ConnectionError;

import app.access.Privilege;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.entity2.SecureElement;
import app.queue.Transaction;
import app.security.KeysetName;
import app.transaction.LockSet;
import security.clearance.ClearanceList;

import java.nio.ByteBuffer;

public class MoveTransaction extends Transaction {

    @Override
    protected final Privilege[] toLevels(Element[] entries) {
        return new Privilege[]{Privilege.MANAGE_ACCESS_RIGHTS};
    }

    /**
     * SneakyThrows lets a ConnectionError from these calls escape although the method declares no
     * checked exception.
     */
    @Override
    @SneakyThrows(ConnectionError.class)
    protected final void applyTransition(LockSet lockSet) {
        Element[] entries = lockSet.getEntries();
        SecureElement secureElement = (SecureElement) entries[0];
        ClearanceList clearanceList = (ClearanceList) entries[1];
        EncryptedFolder folder = (EncryptedFolder) entries[2];
        folder.getStorageStrict().setPassword(lockState);
        // The clearance list entry uses lockState's key, so it matches the password just set on
        // the folder.
        clearanceList.put(folder.getOwner(), lockState.getKey());
        secureElement.attachNode(folder.getName(), folder.getOwner());
    }

    @Override
    public final short getTypeId() {
        return 192;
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
