/*
 * Adds an admin key and public key to the company element that is first in the lock set. It then
 * keeps an ArrayMessage of the owner and the full admin id list, which it returns as the
 * post-commit hook. When addAdmin reports no change, the transition aborts silently and no message
 * is built. writeFields writes only message, so key and publicKey do not go through this class's
 * serialization.
 */
package game.action;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.crypto.PublicKey;
import app.entity2.CompanyElement;
import app.fault.SilentAbortException;
import app.lock.ArrayMessage;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public final class AddAdminTransaction extends Transaction {
    private ElementKey key;
    private PublicKey publicKey;
    private ArrayMessage message;

    @Override
    protected final void applyTransition(LockSet lockSet) throws SilentAbortException {
        // Index 0 must hold a CompanyElement. Any other type there fails the cast with
        // ClassCastException.
        final var element = (CompanyElement)lockSet.getEntries()[0];
        if (!element.addAdmin(key, publicKey)) {
            throw new SilentAbortException();
        }
        // Built after addAdmin succeeds, so the admin id list already includes the new admin.
        message = new ArrayMessage(element.getOwner(), element.getAdminIds());
    }

    @Override
    protected final ArrayMessage getPostCommitHook() {
        return message;
    }

    @Override
    public final short getTypeId() {
        return 277;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        // The count is one signed byte, so a single group holds at most 127 fields. A negative
        // count reads none.
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            // each field: length, id, payload
            int length = Serializer.readLength(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            switch (fieldId) {
                case -1042131143:
                    message = (ArrayMessage) BaseMessage.deserialize(buffer);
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
        // Reserves the count slot before any field is written. writeFieldGroup later gets this
        // position together with the final count.
        int countPosition = reserveFieldCount(buffer);
        if (message != null) {
            count = 1;
            int start = beginField(buffer, -1042131143);
            message.toBytes(buffer);
            endField(buffer, start);
        }
        writeFieldGroup(buffer, count, countPosition, level);
        return level + 1;
    }
}
