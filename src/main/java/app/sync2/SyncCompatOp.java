/*
 * A check-only transaction. applyTransition changes nothing and throws a FacadeBaseException when
 * the source or target of the timed element found first in the lock set is not compatible with the
 * expected entry. A null expectation skips that side's check, so with both null both checks pass.
 */
package app.sync2;

import app.codec2.Serializer;
import entry.BaseEntry;
import app.entity.Element;
import app.fault.FacadeBaseException;
import app.queue.Transaction;
import app.timed.AbstractTimedElement;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public class SyncCompatOp extends Transaction {

    private BaseEntry expectedSource;
    private BaseEntry expectedTarget;

    @Override
    protected final void applyTransition(LockSet working)
            throws FacadeBaseException {
        Element[] deps = working.getEntries();
        AbstractTimedElement target = (AbstractTimedElement) deps[0];
        // The source is checked first, so when both sides mismatch only the source error is
        // reported. The message gives the actual entry, then the expected one.
        if (expectedSource != null && !target.getSource().isCompatibleWith(expectedSource)) {
            throw new FacadeBaseException(
                    "Sync source are Not compatible" + target.getSource() + " : " + expectedSource);
        }
        if (expectedTarget != null && !target.getTarget().isCompatibleWith(expectedTarget)) {
            throw new FacadeBaseException(
                    "Sync target are Not compatible" + target.getTarget() + " : " + expectedTarget);
        }
    }

    @Override
    public final short getTypeId() {
        return 283;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        // No fields are declared here, so every field in the group goes through addExtraField.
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
