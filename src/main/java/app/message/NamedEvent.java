/*
 * NamedEvent pairs a timestamp with an optional name under type id 2970. Both are encoded as
 * id-tagged entries after the superclass fields and restored by id.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class NamedEvent extends AbstractMessage {

	/**
	 * With no explicit constructor, instances start with timestamp 0 and name null until
	 * readFields runs.
	 */
	@Override
	public final short getTypeId() {
		return 2970;
	}

	private long timestamp;
	private String name;

	@Override
	public final int readFields(ByteBuffer buff) {
		int index = super.readFields(buff);
		byte fieldCount = buff.get();
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			switch (field) {
			case 96619420: // name
				name = Serializer.readString(buff);
				break;
			case 3599307: // timestamp
				timestamp = Serializer.readLong(buff);
				break;
			default:
				addExtraField(buff, extLen, field, index);
			}
			// Invoked after each entry with the position following its id, whether or not the id
			// matched a case.
			readExtraField(buff, mark, extLen, field);
		}
		return index + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buff) {
		int index = super.writeFields(buff);
		byte fieldCount = 0;
		int mark = writeLengthPlaceholder(buff);
		// name is optional, so the group holds one or two entries. The count must match what
		// readFields loops over.
		if (name != null) {
			fieldCount++;
			final int len1 = writeHeaderPlaceholder(buff, 96619420);
			Serializer.writeString(name, buff);
			patchLength(buff, len1);
		}
		// timestamp follows name on the wire; readFields accepts either order because it
		// dispatches by id.
		final int len2 = writeHeaderPlaceholder(buff, 3599307);
		Serializer.writeLong(timestamp, buff);
		patchLength(buff, len2);
		fieldCount++;
		writeFieldGroup(buff, fieldCount, mark, index);
		return index + 1;
	}

}
