/*
 * LegacyEvent stores a message string, a level byte and three int codes under type id 2965.
 * writeFields emits the message first when it is non-null, then the four numeric entries
 * unconditionally, so the group holds four or five entries. readFields assigns by id in any order.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

/**
 * With no explicit constructor, fields start at 0 or null and change only through readFields.
 */
@Deprecated
public final class LegacyEvent extends AbstractMessage {

	@Override
	public final short getTypeId() {
		return 2965;
	}

	private int severity, category, code;
	private byte level;
	private String message;

	@Override
	public final int readFields(ByteBuffer buff) {
		int index = super.readFields(buff);
		byte fieldCount = buff.get();
		// A zero or negative count byte skips the loop, leaving every field at its Java default: 0
		// or null.
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			switch (field) {
			case -1147692044: // message
				message = Serializer.readString(buff);
				break;
			case -1443801150: // code
				code = Serializer.readInt(buff);
				break;
			case 106854352: // category
				category = Serializer.readInt(buff);
				break;
			case 106854353: // severity
				severity = Serializer.readInt(buff);
				break;
			case 1270211384: // level
				level = Serializer.readByte(buff);
				break;
			default:
				addExtraField(buff, extLen, field, index);
			}
			readExtraField(buff, mark, extLen, field);
		}
		return index + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buff) {
		int index = super.writeFields(buff);
		byte fieldCount = 0;
		int mark = writeLengthPlaceholder(buff);
		// Incrementing before or after the write gives the same total, as long as each written
		// entry adds exactly one.
		if (message != null) {
			fieldCount++;
			final int len2 = writeHeaderPlaceholder(buff, -1147692044);
			Serializer.writeString(message, buff);
			patchLength(buff, len2);
		}
		final int len5 = writeHeaderPlaceholder(buff, 1270211384);
		Serializer.writeByte(level, buff);
		patchLength(buff, len5);
		fieldCount++;
		final int len1 = writeHeaderPlaceholder(buff, -1443801150);
		Serializer.writeInt(code, buff);
		patchLength(buff, len1);
		fieldCount++;
		final int len3 = writeHeaderPlaceholder(buff, 106854352);
		Serializer.writeInt(category, buff);
		patchLength(buff, len3);
		fieldCount++;
		final int len4 = writeHeaderPlaceholder(buff, 106854353);
		Serializer.writeInt(severity, buff);
		patchLength(buff, len4);
		fieldCount++;
		// With a null message fieldCount is 4 here; otherwise it is 5.
		writeFieldGroup(buff, fieldCount, mark, index);
		return index + 1;
	}

}
