/*
 * TimestampRecord wraps a single long timestamp under type id 2957. It is written as one tagged
 * entry and read back by id.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class TimestampRecord extends AbstractMessage {

	public TimestampRecord() {
	}

	/**
	 * Passes true to the superclass constructor, unlike the no-arg form, and sets the timestamp
	 * directly.
	 */
	public TimestampRecord(long timestamp) {
		super(true);
		this.timestamp = timestamp;
	}

	@Override
	public final short getTypeId() {
		return 2957;
	}

	private long timestamp;

	@Override
	public final int readFields(ByteBuffer buff) {
		int index = super.readFields(buff);
		byte fieldCount = buff.get();
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			switch (field) {
			case 3599307: // timestamp
				timestamp = Serializer.readLong(buff);
				break;
			default:
				// Unknown ids go to addExtraField; the timestamp keeps its prior value if its id
				// never appears.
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
		final int len1 = writeHeaderPlaceholder(buff, 3599307);
		Serializer.writeLong(timestamp, buff);
		patchLength(buff, len1);
		fieldCount++;
		// fieldCount is always 1 at this point.
		writeFieldGroup(buff, fieldCount, mark, index);
		return index + 1;
	}

}
