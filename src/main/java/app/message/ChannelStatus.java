/*
 * ChannelStatus carries an enabled4 flag and a priority int under type id 2915. It writes both as
 * id-tagged, length-prefixed entries after the superclass fields, and decodes them back by id.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

/**
 * Both fields are always written, so writeFields emits exactly two entries.
 */
public final class ChannelStatus extends AbstractMessage {

	public ChannelStatus() {
	}

	@Override
	public final short getTypeId() {
		return 2915;
	}

	private boolean enabled4;
	private int priority;

	@Override
	public final int readFields(ByteBuffer buff) {
		int index = super.readFields(buff);
		// The count is a signed byte, so a stored value above 127 reads as negative and the loop
		// body never runs.
		byte fieldCount = buff.get();
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			switch (field) {
			case -454566994: // enabled4
				enabled4 = Serializer.readBoolean(buff);
				break;
			case -1443801150: // priority
				priority = Serializer.readInt(buff);
				break;
			default:
				addExtraField(buff, extLen, field, index);
			}
			// Called after every entry, known or not, with the position just past the id and the
			// entry's length.
			readExtraField(buff, mark, extLen, field);
		}
		return index + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buff) {
		int index = super.writeFields(buff);
		byte fieldCount = 0;
		int mark = writeLengthPlaceholder(buff);
		final int len1 = writeHeaderPlaceholder(buff, -454566994);
		Serializer.writeBoolean(enabled4, buff);
		patchLength(buff, len1);
		fieldCount++;
		final int len2 = writeHeaderPlaceholder(buff, -1443801150);
		Serializer.writeInt(priority, buff);
		patchLength(buff, len2);
		fieldCount++;
		writeFieldGroup(buff, fieldCount, mark, index);
		return index + 1;
	}

}
