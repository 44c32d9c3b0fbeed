/*
 * A deprecated message of type 1401 with no fields of its own. readFields hands every field after
 * the parent's to extra-field handling. writeFields writes the parent's fields followed by an
 * empty field group. Both return one more than the parent's result.
 */
package message2;

import app.codec2.Serializer;
import app.lock.BaseMessage;

import java.nio.ByteBuffer;

/** @deprecated */
@Deprecated
public final class LegacyRecord1401 extends BaseMessage {

	@Override
	public final short getTypeId() {
		return 1401;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);
		byte fieldCount = buffer.get();
		for (byte fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
			int fieldType = Serializer.readTag(buffer);
			int fieldHash = buffer.getInt();
			int position = buffer.position();
			addExtraField(buffer, fieldType, fieldHash, size);
			readExtraField(buffer, position, fieldType, fieldHash);
		}

		return 1 + size;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		final int n = super.writeFields(buffer);
		final int m = writeLengthPlaceholder(buffer);

		writeFieldGroup(buffer, (byte) 0, m, n);

		return 1 + n;
	}
}
