/*
 * A message of type 1413 carrying one optional contact set. readFields fills the set from the
 * field whose hash matches and passes other fields to extra-field handling. writeFields writes the
 * set as one length-patched field only when it is non-null, and writes a field count of zero
 * otherwise.
 */
package message2;

import app.codec2.Serializer;
import app.contact.ContactSet;
import app.lock.BaseMessage;

import java.nio.ByteBuffer;

public final class ContactSetRecord extends BaseMessage {
	private ContactSet contactSet;

	/**
	 * The given set is kept as is. A null set makes writeFields emit no fields of its own.
	 */
	public ContactSetRecord(ContactSet contacts) {
		this.contactSet = contacts;
	}

	@Override
	public final short getTypeId() {
		return 1413;
	}

	/**
	 * Leaves contactSet null until readFields reads the matching field.
	 */
	public ContactSetRecord() {}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);
		byte fieldCount = buffer.get();

		for (byte fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
			int fieldType = Serializer.readTag(buffer);
			int fieldHash = buffer.getInt();
			int position = buffer.position();

			switch (fieldHash) {
				case 0xde2d6053: /* contactSet */
					this.contactSet = ContactSet.readContacts(buffer);
					break;
				default:
					this.addExtraField(buffer, fieldType, fieldHash, size);
					break;
			}
			this.readExtraField(buffer, position, fieldType, fieldHash);
		}

		return 1 + size;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int baseCount = super.writeFields(buffer);
		int fieldCount = 0;
		int lengthPlaceholder = writeLengthPlaceholder(buffer);
		if (this.contactSet != null) {
			fieldCount++;

			int headerPlaceholder = writeHeaderPlaceholder(buffer, 0xde2d6053);
			this.contactSet.writeTo(buffer);
			patchLength(buffer, headerPlaceholder);
		}
		writeFieldGroup(buffer, (byte) fieldCount, lengthPlaceholder, baseCount);

		return 1 + baseCount;
	}
}
