/*
 * A transaction that updates the schedule of the first locked LegacyElement from a name list, a
 * calendar event and a period. writeFields emits an empty group for this class, and readFields
 * passes each incoming field to the base reader.
 */
package app.records;

import app.access.Period;

import app.codec2.Serializer;

import app.fault.AbortException;

import app.metadata.NameListMessage;

import app.queue.Transaction;

import app.transaction.LockSet;

import app.entity2.LegacyElement;

import java.nio.ByteBuffer;
import java.util.Calendar;

public final class ScheduleRecord extends Transaction {
    private NameListMessage source;
    private Period target;
    private Calendar event;

    @Override
    protected final void applyTransition(final LockSet set) throws AbortException {
        // The first entry in the lock set must be a LegacyElement, or the cast fails before the
        // schedule is touched.
        final LegacyElement cryptoElement = (LegacyElement)set.getEntries()[0];
        cryptoElement.getSchedule().update(this.source, this.event, this.target);
    }

    @Override
    public final short getTypeId() {
        return 215;
    }
    
	@Override
	public final int readFields(final ByteBuffer byteBuffer) {
	        final int computeSize = super.readFields(byteBuffer);
	        // The signed count byte bounds the loop, so a negative count reads no fields; each
	        // field is a type, an int tag and a body, and finishField gets the body's start
	        // position.
	        for (byte b = byteBuffer.get(), b2 = 0; b2 < b; ++b2) {
	            final int type = Serializer.readType(byteBuffer);
	            final int n = byteBuffer.getInt();
	            final int position = byteBuffer.position();
	            this.readField(byteBuffer, type, n, computeSize);
	            this.finishField(byteBuffer, position, type, n);
	        }
	        // One is added to the base class's count for this class's group.
	        return computeSize + 1;
	    }

	    @Override
	    public final int writeFields(final ByteBuffer byteBuffer) {
	        final int fieldCount = super.writeFields(byteBuffer);
	        int startGroup = 0;
	        final int readCount = this.writeLengthPlaceholder(byteBuffer);
	        // A group with zero fields is written after the length placeholder, and the return
	        // counts it as one more group.
	        this.writeFieldGroup(byteBuffer, (byte)startGroup, readCount, fieldCount);
	        ++startGroup;
	        return fieldCount + startGroup;
	    }
}
