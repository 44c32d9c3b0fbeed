/*
 * A transaction that needs the EDIT_ELEMENT privilege and aborts silently unless the first locked
 * LegacyElement's reference set is empty or contains the stored ids. It carries no fields of its
 * own: readFields hands every field to the base reader, and writeFields writes an empty group.
 */
package app.records;

import app.access.Privilege;

import app.codec2.Serializer;

import app.fault.SilentAbortException;

import app.queue.Transaction;

import app.entity.Element;

import app.transaction.LockSet;

import app.entity2.LegacyElement;

import java.nio.ByteBuffer;
import java.util.Set;

@Deprecated
public final class EditElementRecord extends Transaction {
    private Set<Long> ids;

	 @Override
	 protected final Privilege[] toLevels(final Element[] array) {
        return new Privilege[] { Privilege.EDIT_ELEMENT };
    }

	 @Override
	 protected final void applyTransition(final LockSet set) throws SilentAbortException {
        // The first entry in the lock set must be a LegacyElement, or the cast fails.
        final LegacyElement element = (LegacyElement)set.getEntries()[0];
        final boolean b = element.getElementRef().contains(this.ids);
        // The transition passes if the reference set is empty or contains ids; otherwise
        // SilentAbortException stops it.
        if (!(element.getElementRef().isEmpty() | b)) {
            throw new SilentAbortException();
        }
    }
	 
    @Override
    public final short getTypeId() {
        return 239;
    }
    
	@Override
	public final int readFields(final ByteBuffer byteBuffer) {
	        final int computeSize = super.readFields(byteBuffer);
	        // The field count is a signed byte, so a count above 127 reads as negative and the
	        // loop runs zero times; each field is read as a type, an int tag and a body, and
	        // finishField gets the body's start position.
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
	        // The length placeholder is written first, and a group with zero fields is recorded
	        // against it.
	        this.writeFieldGroup(byteBuffer, (byte)startGroup, readCount, fieldCount);
	        ++startGroup;
	        return fieldCount + startGroup;
	    }
}
