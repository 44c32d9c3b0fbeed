/*
 * Base for transactions without fields of their own: it turns off retry and reads and writes one
 * field group per class level. Each level runs its superclass first and returns the superclass
 * level plus one, so a subclass such as CompositeTransaction nests its own group after this one.
 */
package transaction;

import app.codec2.Serializer;
import app.queue.Transaction;

import java.nio.ByteBuffer;

public abstract class AbstractTransaction extends Transaction {

    @Override
    protected boolean isRetryable() {
        return false;
    }

    @Override
    public int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        // Each field is stored as type id, length and body.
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
    public int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        writeFieldGroup(buffer, (byte) 0, writeLengthPlaceholder(buffer), level);
        return level + 1;
    }
}
