/*
 * LabelRecord wraps a single optional label string under type id 2981. It is written as one
 * id-tagged entry when set and read back by id.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class LabelRecord extends AbstractMessage {

	public LabelRecord() {
	}

	@Override
	public final short getTypeId() {
		return 2981;
	}

	private String label;

	@Override
	public final int readFields(ByteBuffer buff) {
		int index = super.readFields(buff);
		byte fieldCount = buff.get();
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			switch (field) {
			case 1109191185: // label
				label = Serializer.readString(buff);
				break;
			default:
				// Any id other than the label's goes to addExtraField with its length and the
				// superclass index, and the loop moves on to the next entry.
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
		// With a null label the group has zero entries. readFields then skips its loop and label
		// stays null.
		if (label != null) {
			fieldCount++;
			final int len1 = writeHeaderPlaceholder(buff, 1109191185);
			Serializer.writeString(label, buff);
			patchLength(buff, len1);
		}
		writeFieldGroup(buff, fieldCount, mark, index);
		return index + 1;
	}

}
