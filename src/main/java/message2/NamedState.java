package message2;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.lock.BaseMessage;

import java.nio.ByteBuffer;

/**
 * A named state
 * 
 */
public class NamedState extends BaseMessage {

	public NamedState(ElementKey state, String name) {
		// Name must not be null. State may be null, in which case it is not written.
		assert (name != null);
		this.name = name;
		this.state = state;
	}
	/**
	 * Leaves both fields null, so writeFields writes no fields of its own until readFields
	 * fills them.
	 */
	public NamedState() {
	}
	private String name;
	private ElementKey state;

	@Override
	public final short getTypeId() {
		return 1407;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);

		byte fieldCount = buffer.get();
		for (byte fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
			int fieldType = Serializer.readTag(buffer);
			int fieldHash = buffer.getInt();
			int position = buffer.position();

			switch (fieldHash) {
				case 0x1e2e2b60: /* state */
					this.state = ElementKey.read(buffer);
					break;
				case 0x3d4e802c: /* name */
					this.name = Serializer.readString(buffer);
					break;
				default:
					addExtraField(buffer, fieldType, fieldHash, size);
					break;
			}

			readExtraField(buffer, position, fieldType, fieldHash);
		}

		return 1 + size;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int baseCount = super.writeFields(buffer);
		int fieldCount = 0;
		int lengthPlaceholder = writeLengthPlaceholder(buffer);

		// Name is written before state. readFields matches fields by hash, not by position, so
		// this order does not affect reading.
		if (this.name != null) {
			fieldCount++;

			int headerPlaceholder = writeHeaderPlaceholder(buffer, 0x3d4e802c);
			Serializer.writeString(this.name, buffer);
			patchLength(buffer, headerPlaceholder);
		}

		if (this.state != null) {
			fieldCount++;

			int headerPlaceholder = writeHeaderPlaceholder(buffer, 0x1e2e2b60);
			this.state.write(buffer);
			patchLength(buffer, headerPlaceholder);
		}

		writeFieldGroup(buffer, (byte) fieldCount, lengthPlaceholder, baseCount);

		return 1 + baseCount;
	}
}
