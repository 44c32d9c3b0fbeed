/*
 * A transaction that removes the device named by deviceId from the device registry found first in
 * the lock set. Its encoding follows the other device operations: the superclass's fields, then a
 * group with no declared fields.
 */
package app.device2;

import app.codec2.Serializer;
import app.queue.Transaction;
import app.transaction.LockSet;
import com.lanladex.device.DeviceId;
import device.DeviceRegistry;

import java.nio.ByteBuffer;

public final class DeviceIdOp extends Transaction {

    private DeviceId deviceId;

    /**
     * Entry zero must be the registry, because the cast is applied to that index only.
     */
    @Override
    protected final void applyTransition(LockSet working) {
        ((DeviceRegistry) working.getEntries()[0]).removeDevice(deviceId);
    }

    @Override
    public final short getTypeId() {
        return 270;
    }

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
