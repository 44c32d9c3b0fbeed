/*
 * A transaction that hands one device-info entry to a device registry. The constructor keeps the
 * entry, and applyTransition passes it to resolve on the registry found first in the lock set. Its
 * own encoded group follows the superclass's fields.
 */
package app.device2;

import app.codec2.Serializer;
import app.queue.Transaction;
import app.transaction.LockSet;
import device.DeviceInfo2;
import device.DeviceRegistry;

import java.nio.ByteBuffer;

public class DeviceCacheOp extends Transaction {

    private DeviceInfo2 cacheEntry;

    public DeviceCacheOp(DeviceRegistry target, DeviceInfo2 info) {
        super(target);
        cacheEntry = info;
        // Checked only when assertions are enabled; otherwise a null deviceId is accepted here.
        assert (cacheEntry.deviceId != null);
    }

    @Override
    protected final void applyTransition(LockSet working) {
        ((DeviceRegistry) working.getEntries()[0]).resolve(cacheEntry);
    }

    @Override
    public final short getTypeId() {
        return 269;
    }

    public DeviceCacheOp() {}

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        // The count is a signed byte. For each field, position marks where the body starts after
        // the length and id, and readExtraField gets it after addExtraField has run.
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
