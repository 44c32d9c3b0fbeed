/*
 * A transaction that updates the timed element found first in the lock set. When local is true it
 * records a change using the schedule options, start time and filter. Otherwise it updates the
 * element's counter with the end time and range. Failures are marked for wrapping, config is
 * supplied as the abort hook, and config is the only field encoded.
 */
package app.sync2;

import app.access.MachineId;
import app.access.Period;
import serialization.ObjectSerializer;
import app.codec2.Serializer;
import app.entity.Element;
import app.fault.FacadeBaseException;
import app.lock.SessionMessage;
import app.metadata.StatusUpdate;
import app.queue.Transaction;
import app.timed.AbstractTimedElement;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.Calendar;

public final class ScheduleSyncOp extends Transaction {

    private Period range;
    private boolean local;
    private StatusUpdate scheduleFilter;
    private MachineId scheduleOptions;
    private Calendar startTime;
    private Calendar endTime;
    private SessionMessage config;

    @Override
    protected final boolean shouldWrapFailure() {
        return true;
    }

    @Override
    protected final void applyTransition(LockSet working)
            throws FacadeBaseException {
        Element[] deps = working.getEntries();
        AbstractTimedElement target = (AbstractTimedElement) deps[0];
        if (local) {
            target.recordChange(scheduleOptions, startTime, scheduleFilter);
        } else {
            // The counter update receives null as its first argument; only endTime and range come
            // from this operation.
            target.getCounter().update(null, endTime, range);
        }
    }

    @Override
    protected final SessionMessage getAbortHook() {
        return config;
    }

    @Override
    public final short getTypeId() {
        return 282;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readFieldLength(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            // Unlike FlagSetOp, unknown ids here go to addExtraField rather than readUnknownField.
            // Both paths then end with readExtraField.
            switch (fieldId) {
            case -1420601579:
                config = (SessionMessage) ObjectSerializer.readObject(buffer);
                break;
            default:
                // fields not declared here are handled by the base class
                addExtraField(buffer, length, fieldId, level);
                break;
            }
            readExtraField(buffer, position, length, fieldId);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        // fieldCount is 1 exactly when config is non-null. Its body is written by config.toBytes
        // between the header placeholder and patchLength.
        byte fieldCount = 0;
        int start = writeLengthPlaceholder(buffer);
        if (config != null) {
            fieldCount = 1;
            int fieldStart = writeHeaderPlaceholder(buffer, -1420601579);
            config.toBytes(buffer);
            patchLength(buffer, fieldStart);
        }
        writeFieldGroup(buffer, fieldCount, start, level);
        return level + 1;
    }

}
