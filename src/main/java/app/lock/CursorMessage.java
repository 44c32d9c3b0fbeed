/*
 * PairMessage subtype that adds an optional PlainName cursor in its own field group after the
 * pair's group. The cursor is written only when set, so the group holds zero or one field, and a
 * cursor absent from the buffer stays null.
 */
package app.lock;

import app.access.PlainName;
import app.codec2.Serializer;

import java.nio.ByteBuffer;

public final class CursorMessage extends PairMessage {

	@Override
    public final short getTypeId() {
        return 1424;
    }

	@Override
	public final int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);
		byte tally = buffer.get();
		for (byte current = 0; current < tally; ++ current) {
			int field = Serializer.readType(buffer);
			int id = buffer.getInt();
			int index = buffer.position();
			switch (id) {
				// Ids are looked up only within this class's group; the parent's group has already
				// been consumed by super.readFields, so its fields never reach this switch.
				case 3373707:
					cursor = PlainName.read(buffer);
					break;
				default:
					addExtraField(buffer, field, id, size);
					break;
			}
			readExtraField(buffer, index, field, id);
		}
		return 1 + size;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int size = super.writeFields(buffer);
		byte tally = 0;
		int groupIndex = writeLengthPlaceholder(buffer);
		if (cursor != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, 3373707);
			cursor.toBytes(buffer);
			patchLength(buffer, fieldIndex);
		}
		writeFieldGroup(buffer, tally, groupIndex, size);
		return 1 + size;
	}

	/*
	 * Instance
	 */

	private PlainName cursor;
}
