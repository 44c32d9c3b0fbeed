/*
 * MetricRecord carries a timestamp, a ratio, a count and a tag under type id 2901. readFields
 * overwrites only the fields whose ids appear, so absent ones keep their initial values.
 * writeFields always emits the three numbers, and emits the tag when it is non-null.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class MetricRecord extends AbstractMessage {

	/**
	 * The explicit 0 initializers match the Java default, so count and timestamp decode to 0 if
	 * their entries are missing.
	 */
	private int count = 0;
	private float ratio;
	/**
	 * timestamp and tag have package access, so other classes in app.message can set them directly
	 * before writeFields.
	 */
	long timestamp = 0;
	/**
	 * tag defaults to "not set", so writeFields emits it unless it was set to null. An absent entry
	 * leaves the default in place.
	 */
	String tag = "not set";

	@Override
	public final int readFields(ByteBuffer buff) {
		int index = super.readFields(buff);
		byte fieldCount = buff.get();
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			switch (field) {
			case 3076014: // timestamp
				timestamp = Serializer.readLong(buff);
				break;
			case -401007680: // ratio
				ratio = Serializer.readFloat(buff);
				break;
			case 508302610: // count
				count = Serializer.readInt(buff);
				break;
			case -266666762: // tag
				tag = Serializer.readString(buff);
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
		final int len1 = writeHeaderPlaceholder(buff, 3076014);
		Serializer.writeLong(timestamp, buff);
		patchLength(buff, len1);
		fieldCount++;
		final int len2 = writeHeaderPlaceholder(buff, -401007680);
		Serializer.writeFloat(ratio, buff);
		patchLength(buff, len2);
		fieldCount++;
		final int len3 = writeHeaderPlaceholder(buff, 508302610);
		Serializer.writeInt(count, buff);
		patchLength(buff, len3);
		fieldCount++;
		if (tag != null) {
			fieldCount++;
			final int len4 = writeHeaderPlaceholder(buff, -266666762);
			Serializer.writeString(tag, buff);
			patchLength(buff, len4);
		}
		// The count is 4 by default, since tag starts non-null; it drops to 3 only after tag is
		// set to null.
		writeFieldGroup(buff, fieldCount, mark, index);
		return index + 1;
	}

	@Override
	public final short getTypeId() {
		return 2901;
	}

}
