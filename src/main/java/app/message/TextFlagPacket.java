/*
 * Encodes a text, a level and a flag as tagged blocks after the parent's fields. writeFields
 * writes the text only when non-null and the other two always, giving 2 or 3 blocks, while
 * readFields assigns fields by tag in any order.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class TextFlagPacket extends AbstractMessage {

	private String text;
	private int level;
	private boolean enabled3;

	@Override
	public final short getTypeId() {
		return 2939;
	}

	@Override
	public final int readFields(ByteBuffer in) {
		final int index = super.readFields(in);

		final int fieldAmount = in.get();
		for (int i = 0; i < fieldAmount; i++) {
			final int type = Serializer.readFieldType(in);
			final int tag = in.getInt();
			// Value start position, handed to readExtraField whether or not the tag matched.
			final int offset = in.position();
			switch (tag) {
				case 3575610: {
					level = Serializer.readInt(in);
					break;
				}
				case -1147692044: {
					// This tag is also used in other classes for other string fields; it is
					// resolved only within this switch.
					text = Serializer.readString(in);
					break;
				}
				case 3739: {
					enabled3 = Serializer.readBoolean(in);
					break;
				}
				default:
					addExtraField(in ,type, tag, index);
			}
			readExtraField(in, offset, type, tag);
		}
		return index + 1;
	}

	
	@Override
	public final int writeFields(ByteBuffer out) {
		final int index = super.writeFields(out);
		final int fieldAmountPtr = writeLengthPlaceholder(out);

		// The count reaches 2 when text is null and 3 otherwise.
		byte fieldAmount = 0;
		if (this.text != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -1147692044);
			Serializer.writeString(this.text, out);
			patchLength(out, ptr);
		}
		 {
			// level and enabled3 are primitives, so both blocks are written every time.
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 3575610);
			Serializer.writeInt(this.level, out);
			patchLength(out, ptr);
		}
 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 3739);
			Serializer.writeBoolean(this.enabled3, out);
			patchLength(out, ptr);
		}
		writeFieldGroup(out, fieldAmount, fieldAmountPtr, index);


		return index + 1;
	}

	
}
