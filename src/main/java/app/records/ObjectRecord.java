/*
 * A transaction that changes nothing in the lock set and carries one optional SessionMessage,
 * which it returns as its abort hook. writeFields stores the message as a single tagged field.
 * readFields decodes a field with that tag back into the payload and passes every other tag to the
 * base reader.
 */
package app.records;

import app.codec2.Serializer;

import app.lock.SessionMessage;

import app.queue.Transaction;

import app.serial.reader.BaseMessage;

import app.transaction.LockSet;

import java.nio.ByteBuffer;

public final class ObjectRecord extends Transaction {
    private SessionMessage payload;

    @Override
    protected final void applyTransition(final LockSet set) {
    }

    @Override
    public final short getTypeId() {
        return 216;
    }

    @Override
    protected final SessionMessage getAbortHook() {
        // Null when no payload has been read or set.
        return this.payload;
    }

    
    @Override
	public final int readFields(final ByteBuffer byteBuffer) {
	        final int computeSize = super.readFields(byteBuffer);
	        for (byte b = byteBuffer.get(), b2 = 0; b2 < b; ++b2) {
	            final int type = Serializer.readType(byteBuffer);
	            final int n = byteBuffer.getInt();
	            final int position = byteBuffer.position();
	            switch (n) {
	                // This tag must match the one writeFields passes to writeHeaderPlaceholder;
	                // finishField runs after both branches.
	                case -1420601579: {
	                    this.payload = (SessionMessage)BaseMessage.deserialize(byteBuffer);
	                    break;
	                }
	                default: {
	                    this.readField(byteBuffer, type, n, computeSize);
	                    break;
	                }
	            }
	            this.finishField(byteBuffer, position, type, n);
	        }
	        return computeSize + 1;
	    }

	    @Override
	    public final int writeFields(final ByteBuffer byteBuffer) {
	        final int fieldCount = super.writeFields(byteBuffer);
	        int n = 0;
	        final int readCount = this.writeLengthPlaceholder(byteBuffer);
	        // A null payload writes no field and a group count of zero. Otherwise exactly one
	        // field is written, under the tag that readFields matches.
	        if (this.payload != null) {
	            n = 1;
	            // The header placeholder is written before the payload, and patchLength fills in
	            // the field's length once the payload's bytes are in the buffer.
	            final int writeHeaderPlaceholder = this.writeHeaderPlaceholder(byteBuffer, -1420601579);
	            this.payload.toBytes(byteBuffer);
	            this.patchLength(byteBuffer, writeHeaderPlaceholder);
	        }
	        this.writeFieldGroup(byteBuffer, (byte)n, readCount, fieldCount);
	        // The return adds one to the base count, matching the plus one in readFields.
	        ++n;
	        return fieldCount + n;
	    }
}
