/*
 * Creates a CompanyElement stamped with the current server time and adds it to the lock set. It is
 * built from the source message's option, the inherited key, rootId, scope and session. readFirst
 * supplies source, with the room's transport, as the first record, and state is returned as the
 * post-commit hook. state and source are serialized; scope is not.
 */
package game.action;

import app.activity.PayloadRecord;
import app.activity.Record;
import app.codec2.Serializer;
import app.crypto.PublicKey;
import app.entity.Element;
import app.entity2.CompanyElement;
import app.lock.ArrayMessage;
import app.lock.FlagMessage;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import codec.ServerClock;

import java.nio.ByteBuffer;

public final class TimestampedCreateTransaction extends Transaction {
    private PublicKey scope;
    private FlagMessage source;
    /**
     * In this class only readFields sets it, and applyTransition does not touch it.
     */
    private ArrayMessage state;

    @Override
    protected final void applyTransition(final LockSet lockSet) {
        // Read once, so the element gets a single timestamp.
        final var now = ServerClock.currentTime();
        lockSet.addElement(
                new CompanyElement(source.getOption(),
                        key,
                        now,
                        rootId,
                        scope,
                        session));
    }

    @Override
    public final Record readFirst(Element[] others) {
        return new PayloadRecord(source, session.getRoom().getTransport());
    }

    @Override
    protected final ArrayMessage getPostCommitHook() {
        return state;
    }

    @Override
    public final short getTypeId() {
        return 271;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            // each field: length, id, payload
            int length = Serializer.readLength(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            switch (fieldId) {
                // Shares its field id with AddAdminTransaction's message. Ids are matched only
                // within one class's readFields.
                case -1042131143:
                    state = (ArrayMessage) BaseMessage.deserialize(buffer);
                    break;
                case 1820421855:
                    // source must be present before applyTransition runs, because it calls
                    // getOption on it.
                    source = (FlagMessage) BaseMessage.deserialize(buffer);
                    break;
                default:
                    readUnknownField(buffer, length, fieldId, level);
                    break;
            }
            finishField(buffer, position, length, fieldId);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        byte count = 0;
        int countPosition = reserveFieldCount(buffer);
        // Writes state and then source, so the count ends at 0, 1 or 2.
        if (state != null) {
            count = 1;
            int start = beginField(buffer, -1042131143);
            state.toBytes(buffer);
            endField(buffer, start);
        }
        if (source != null) {
            count++;
            int start = beginField(buffer, 1820421855);
            source.toBytes(buffer);
            endField(buffer, start);
        }
        writeFieldGroup(buffer, count, countPosition, level);
        return level + 1;
    }
}
