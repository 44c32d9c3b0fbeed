package app.group.transaction;

import app.codec2.Serializer;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

@Deprecated
public final class LegacyTransaction extends Transaction {

    @Override
    protected final boolean isRetryable() {
        return false;
    }

    @Override
    protected final boolean shouldWrapFailure() {
        return true;
    }

    @Override
    protected final void applyTransition(LockSet result) {
        throw new RuntimeException();
    }

    @Override
    public final short getTypeId() {
        return 199;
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
