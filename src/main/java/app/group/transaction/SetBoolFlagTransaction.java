package app.group.transaction;

import errors.ConnectionError;
import app.group.GroupElement;
import app.queue.Transaction;
import app.codec2.Serializer;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

/**
 * Sets the fixed-key flag of the group's roles as the admin role.
 */
@Deprecated
public final class SetBoolFlagTransaction extends Transaction {
	private boolean enabled;

	@Override
	protected final void applyTransition(LockSet items) throws ConnectionError {
		GroupElement group = (GroupElement)items.getEntries()[0];
		// The flag is set with the admin role, so requireAdminRole must succeed for the change to
		// apply.
		group.getGroupRoles().setFixedKey(group.requireAdminRole(), enabled);
	}

	@Override
	public final short getTypeId() { return 179; }

	/**
	 * @param buffer the data source for the object
	 * @return the count of the fields contained in the buffer
	 */
	@Override
	public final int readFields(ByteBuffer buffer) {
		int fieldCount = super.readFields(buffer);
		// The extra record count is one signed byte. Each record holds a field id, an int type tag
		// and a payload. No tag is known to this class, so every record is passed to addExtraField
		// and kept.
		int extraCount = (int)buffer.get();
		int remaining = 0;
		while (remaining < extraCount) {
			remaining++;
			int fieldId = Serializer.readFieldId(buffer);
			int extraType = buffer.getInt();
			int startPosition = buffer.position();
			addExtraField(buffer, fieldId, extraType, fieldCount);
			readExtraField(buffer, startPosition, fieldId, extraType);
		}
		// Adds one for the extra-field group written by this class.
		fieldCount++;
		return fieldCount;
	}
	
	/**
	 * @return the number of properties to be written out to the buffer
	 */
	@Override
	public final int writeFields(ByteBuffer buffer) {
		int fieldCount = super.writeFields(buffer);
		int extraCount = 0, fieldPos;
		fieldPos = writeLengthPlaceholder(buffer);
		extraCount = 0;
		// Writes an empty extra group. The length placeholder comes first and is completed by
		// writeFieldGroup.
		writeFieldGroup(buffer, (byte)extraCount, fieldPos, fieldCount);
		fieldCount++;
		return fieldCount;
	}

}
