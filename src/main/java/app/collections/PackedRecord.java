/*
 * A message carrying a key part and an optional value part, written after the base class fields as
 * tagged fields. Equality requires equal keys but compares values only when both records have one,
 * so a key-only record equals any record with the same key; hashCode uses only the key to stay
 * consistent with that.
 */
package app.collections;

import app.access.ElementKey;

import app.codec2.Serializer;

import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public final class PackedRecord extends BaseMessage {

	private ElementKey keyPart;

	private ElementKey valuePart;

	/**
	 * Creates a record holding only a key.
	 */
	public PackedRecord(ElementKey key) {
		this.keyPart = key;
		this.valuePart = null;
	}

	/**
	 * Creates a record holding a key and a value.
	 */
	public PackedRecord(ElementKey key, ElementKey value) {
		this.keyPart = key;
		this.valuePart = value;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((keyPart == null) ? 0 : keyPart.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PackedRecord other = (PackedRecord) obj;
		if (keyPart == null) {
			if (other.keyPart != null)
				return false;
		} else if (!keyPart.equals(other.keyPart))
			return false;
		// A missing value on either side acts as a match for any value.
		if (valuePart == null || other.valuePart == null) {
			return true;
		}
		return valuePart.equals(other.valuePart);
	}

	@Override
	public final short getTypeId() {
		return 6521;
	}

	/**
	 * Default constructor.
	 */
	public PackedRecord() {
	}

	@Override
	public final int readFields(ByteBuffer bb) {
		int size = super.readFields(bb);

		// The field count is one byte; each field is a type, an int tag and the encoded part, and
		// unknown tags go to addExtraField.
		byte n = bb.get();
		for (int i = 0; i < n; i++) {
			int type = Serializer.readFieldType(bb);
			int index = bb.getInt();
			int p = bb.position();

			// parse field
			switch (index) {
			// These tags must match the ones written in writeFields.
			case 3343801:
				this.keyPart = ElementKey.read(bb);
				break;
			case -906279820:
				this.valuePart = ElementKey.read(bb);
				break;
			default:
				// read extra field if any
				addExtraField(bb, type, index, size);
			}

			// p, the position just after the tag, lets readExtraField work from the start of this
			// field's data.
			readExtraField(bb, p, type, index);
		}

		return size + 1;
	}

	@Override
	public final int writeFields(ByteBuffer bb) {
		int size = super.writeFields(bb);

		// The placeholder is filled by writeFieldGroup once n is known; only non-null parts are
		// written, so n is 0, 1 or 2.
		int p = writeLengthPlaceholder(bb);
		byte n = 0;

		if (keyPart != null) {
			++n;
			// The header is reserved with the tag before the part is written and patched with its
			// length afterwards.
			int phKey = writeHeaderPlaceholder(bb, 3343801);
			keyPart.write(bb);
			patchLength(bb, phKey);
		}
		if (valuePart != null) {
			++n;
			int phValue = writeHeaderPlaceholder(bb, -906279820);
			valuePart.write(bb);
			patchLength(bb, phValue);
		}

		writeFieldGroup(bb, n, p, size);
		return size + 1;
	}

}
