package changeset;

import app.codec2.Serializer;
import app.lock.BaseMessage;

import java.nio.ByteBuffer;

/**
 * Change-set record 1409. It has no fields of its own: the fields it is read with are kept and
 * written back unchanged.
 */
public final class ChangeEntries extends BaseMessage {

	@Override
	public final short getTypeId() {
		return 1409;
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
