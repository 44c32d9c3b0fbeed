/*
 * Deprecated transaction that carries a legacy list message and an ItemBatch of changes, can be
 * decoded and re-encoded, but always throws FacadeBaseException when applied. Each field is stored
 * as a serialized message under its own field id and is written only when non-null, so a group
 * holds zero to two fields. The ItemBatch also serves as the lock hook.
 */
package app.transaction2;

import app.codec2.Serializer;
import app.fault.FacadeBaseException;
import app.lock.LegacyListMessage;
import app.lock.ItemBatch;
import app.queue.Transaction;
import app.resources.Messages;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

@Deprecated
public final class LegacyTransaction extends Transaction
{
/*<BLOCK2>*/
/*<MACHINEGENERATED>*/

    @Override
    public final short getTypeId() {
        return (short)104;
    }

    @Override
    public final int readFields(final ByteBuffer buffer) {
        int length = super.readFields(buffer);

        final byte fields = buffer.get();
        for (int fieldIndex = 0; fieldIndex < fields; ++fieldIndex) {
            final int fieldLength = Serializer.readLength(buffer);
            final int fieldId = buffer.getInt();
            final int fieldOffset = buffer.position();
            switch (fieldId) {
            case 0xAB535715:
                /*<FIELD>*/
                legacyList = (LegacyListMessage) BaseMessage.deserialize(buffer);
                break;
            case 0xE7A9CADD:
                /*<FIELD>*/
                changes = (ItemBatch) BaseMessage.deserialize(buffer);
                break;
            default:
                addExtraField(buffer, fieldLength, fieldId, length);
                break;
            }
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

        if (null != legacyList) {
            /*<FIELD>*/
            ++myFields;
            // The list is written before the changes; with both set, myFields reaches 2.
            final int fieldHeader = writeHeaderPlaceholder(encodeIn, 0xAB535715);
            legacyList.toBytes(encodeIn);
            patchLength(encodeIn, fieldHeader);
        }
        if (null != changes) {
            /*<FIELD>*/
            ++myFields;
            final int fieldHeader = writeHeaderPlaceholder(encodeIn, 0xE7A9CADD);
            changes.toBytes(encodeIn);
            patchLength(encodeIn, fieldHeader);
        }

        writeFieldGroup(encodeIn, myFields, lengthOffset, fields);
        fields += 1;
        return fields;
    }

/*</MACHINEGENERATED>*/
/*</BLOCK2>*/

	@Override
	protected final ItemBatch getLockHook()
	{
	    // readFields sets this only when the changes field is present, so it can be null.
	    return  changes;
	}

	@Override
	protected final void applyTransition(final LockSet locks) throws FacadeBaseException
	{
		throw  new FacadeBaseException("Deprecated");
	}

    @Override
    public final String getName() {
        // The display name comes from the translation table under this type's key.
        return (Messages.translate("Transaction.104"));
    }

	private ItemBatch  changes;
	private LegacyListMessage  legacyList;

}
