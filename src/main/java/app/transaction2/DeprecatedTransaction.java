/*
 * Deprecated transaction type that can still be decoded and encoded but always fails when applied,
 * throwing FacadeBaseException with the message Deprecated. It has no fields of its own:
 * readFields hands every field in its group to addExtraField and readExtraField, and writeFields
 * writes an empty group, each returning the parent's group count plus one.
 */
package app.transaction2;

import app.codec2.Serializer;
import app.fault.FacadeBaseException;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

@Deprecated
public final class DeprecatedTransaction extends Transaction
{
	@Override
	protected final void applyTransition(final LockSet i)  throws FacadeBaseException
	{
		throw  (new FacadeBaseException("Deprecated"));
	}
/*<BLOCK2>*/
/*<MACHINEGENERATED>*/

    @Override
    public final short getTypeId() {
        return (short)125;
    }

    @Override
    public final int readFields(final ByteBuffer buffer) {
        int length = super.readFields(buffer);

        final byte fields = buffer.get();
        for (int fieldIndex = 0; fieldIndex < fields; ++fieldIndex) {
            final int fieldLength = Serializer.readLength(buffer);
            final int fieldId = buffer.getInt();
            final int fieldOffset = buffer.position();
            addExtraField(buffer, fieldLength, fieldId, length);
            /*<SKIP-FIELD-OTHERWISE>*/
            readExtraField(buffer, fieldOffset, fieldLength, fieldId);
        }

        // The added one counts this class's own group, which keeps the value in step with what
        // writeFields returns.
        length += 1;
        return length;
    }

    @Override
    public final int writeFields(final ByteBuffer encodeIn) {
        int fields = super.writeFields(encodeIn);

        byte myFields = (byte) 0;
        final int lengthOffset = writeLengthPlaceholder(encodeIn);

            writeFieldGroup(encodeIn, myFields, lengthOffset, fields);
            fields += 1;
            return fields;
    }

/*</MACHINEGENERATED>*/
/*</BLOCK2>*/
}
