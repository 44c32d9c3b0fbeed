/*
 * A transaction that calls indexesFor with the enabled flag on the device registry found first in
 * the lock set. Its own group declares no fields, so readFields hands every field it meets to
 * addExtraField and then readExtraField.
 */
package app.device2;

import app.codec2.Serializer;
import app.queue.Transaction;
import app.transaction.LockSet;
import device.DeviceRegistry;

import java.nio.ByteBuffer;

public final class DeviceFlagOp extends Transaction {

    private boolean enabled;

    /**
     * The cast assumes entry zero is a DeviceRegistry. Any other type there fails with a
     * ClassCastException.
     */
    @Override
    protected final void applyTransition(LockSet working) {
        ((DeviceRegistry) working.getEntries()[0]).indexesFor(enabled);
    }

    @Override
    public final short getTypeId() {
        return 362;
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
