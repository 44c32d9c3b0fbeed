/*
 * Sets a company entry on a group element only when the element has no company id yet; otherwise
 * it aborts silently. Failures are flagged for wrapping. item is neither read nor written, so the
 * serialized form carries an empty field group and every incoming field goes to readUnknownField.
 */
package game.action;

import app.access.KeyedEntry;
import app.codec2.Serializer;
import app.group.GroupElement;
import app.queue.Transaction;
import app.fault.SilentAbortException;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public final class SetCompanyTransaction extends Transaction {
    private KeyedEntry item;

    @Override
    protected final boolean shouldWrapFailure() {
        return true;
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws SilentAbortException {
        final var element = (GroupElement)lockSet.getEntries()[0];
        if (element.getCompanyId() != null) {
            // no need to overwrite
            throw new SilentAbortException();
        }
        element.setCompany(item);
    }

    @Override
    public final short getTypeId() {
        return 275;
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
            // No field ids are recognized here, so each field is handed to readUnknownField with
            // its declared length.
            readUnknownField(buffer, length, fieldId, level);
            finishField(buffer, position, length, fieldId);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        // Writes a count of zero into the slot reserved just before it.
        writeFieldGroup(buffer, (byte) 0, reserveFieldCount(buffer), level);
        return level + 1;
    }
}
