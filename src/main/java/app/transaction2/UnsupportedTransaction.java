/*
 * Transaction type that can be decoded and encoded but whose transition always throws an unchecked
 * RuntimeException with no message. It has no fields of its own: readFields passes every field in
 * its group to addExtraField and readExtraField, and writeFields writes an empty group, both
 * returning the parent's group count plus one.
 */
package app.transaction2;

import app.codec2.Serializer;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public final class UnsupportedTransaction extends Transaction
{
	@Override
	protected final void applyTransition(final LockSet i)
	{
		throw new RuntimeException();
	}
/*<BLOCK2>*/
/*<MACHINEGENERATED>*/

    @Override
    public final short getTypeId() {
        return (short)112;
    }

    @Override
    public final int readFields(final ByteBuffer buffer) {
        int length = super.readFields(buffer);

        // The field count is a signed byte, so a stored value above 127 reads as negative and the
        // loop does not run.
        final byte fields = buffer.get();
        for (int fieldIndex = 0; fieldIndex < fields; ++fieldIndex) {
            final int fieldLength = Serializer.readLength(buffer);
            final int fieldId = buffer.getInt();
            final int fieldOffset = buffer.position();
            addExtraField(buffer, fieldLength, fieldId, length);
            /*<SKIP-FIELD-OTHERWISE>*/
            readExtraField(buffer, fieldOffset, fieldLength, fieldId);
        }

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
