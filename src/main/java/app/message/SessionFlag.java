/*
 * SessionFlag holds an active flag and a start time under type id 2938. It always writes both as
 * tagged entries and reads them back by id.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class SessionFlag extends AbstractMessage {

	public SessionFlag() {
	}

	@Override
	public final short getTypeId() {
		return 2938;
	}

	private long startTime;
	private boolean active;

	@Override
	public final int readFields(ByteBuffer buff) {
		int index = super.readFields(buff);
		// A count byte above 127 reads as negative and skips the loop, leaving active false and
		// startTime 0 on a fresh instance.
		byte fieldCount = buff.get();
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			switch (field) {
			case -1299935213: // active
				active = Serializer.readBoolean(buff);
				break;
			case 1330420718: // startTime
				startTime = Serializer.readLong(buff);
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
		final int len1 = writeHeaderPlaceholder(buff, -1299935213);
		Serializer.writeBoolean(active, buff);
		patchLength(buff, len1);
		fieldCount++;
		final int len2 = writeHeaderPlaceholder(buff, 1330420718);
		Serializer.writeLong(startTime, buff);
		patchLength(buff, len2);
		fieldCount++;
		// Both entries are unconditional, so fieldCount is 2 when passed to writeFieldGroup.
		writeFieldGroup(buff, fieldCount, mark, index);
		return index + 1;
	}

}
