/*
 * Transaction whose transition reads the first locked entry as a GroupRoom and calls hasCryptoKey
 * on it, with no state of its own to encode. readFields and writeFields follow the shared layout:
 * the parent's field groups come first, then one group for this class that holds no known fields,
 * so each call returns the parent's count plus one.
 */
package app.transaction2;

import clearance2.GroupRoom;
import app.codec2.Serializer;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public final class ActionTransaction extends Transaction
{
	@Override
	protected final void applyTransition(final LockSet i) 
	{
	  // The cast throws ClassCastException if the first locked entry is not a GroupRoom.
	  final GroupRoom contract = ((GroupRoom) i.getEntries()[0]);
	  contract.hasCryptoKey();
  	}

/*<BLOCK2>*/
/*<MACHINEGENERATED>*/

    @Override
    public final short getTypeId() {
        return (short)284;
    }

    @Override
    public final int readFields(final ByteBuffer buffer) {
        int length = super.readFields(buffer);

        // The count is a signed byte, so at most 127 fields are read, and every one goes to
        // addExtraField because this class knows no field ids.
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
        // The reserved offset and the field count of zero go to writeFieldGroup once all fields
        // are written.
        final int lengthOffset = writeLengthPlaceholder(encodeIn);

            writeFieldGroup(encodeIn, myFields, lengthOffset, fields);
            fields += 1;
            return fields;
    }

/*</MACHINEGENERATED>*/
/*</BLOCK2>*/
}
