/*
 * Encodes a start time and a rank as two tagged blocks after the parent's fields. Both are
 * primitives, so writeFields always writes both under a fixed count of 2, and readFields assigns
 * them by tag, passing unknown tags to addExtraField.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class RankPacket extends AbstractMessage {

	private long startTime;
	private int rank;

	@Override
	public final short getTypeId() {
		return 2905;
	}

	@Override
	public final int readFields(ByteBuffer in) {
		// super.readFields runs before this class's fields, just as super.writeFields does on
		// the write side. Keep the two orders matching.
		final int index = super.readFields(in);

		final int fieldAmount = in.get();
		for (int i = 0; i < fieldAmount; i++) {
			final int type = Serializer.readFieldType(in);
			final int tag = in.getInt();
			// Value start position, handed to readExtraField after each field.
			final int offset = in.position();
			switch (tag) {
				case 3599307: {
					startTime = Serializer.readLong(in);
					break;
				}
				case 112204398: {
					rank = Serializer.readInt(in);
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

		// Both fields are primitives and always written, so the count is a constant; adding a
		// nullable field would require counting as the other packets do.
		final byte fieldAmount = 2;
		 {
			final int ptr = writeHeaderPlaceholder(out, 3599307);
			Serializer.writeLong(this.startTime, out);
			patchLength(out, ptr);
		}
 {
			final int ptr = writeHeaderPlaceholder(out, 112204398);
			Serializer.writeInt(this.rank, out);
			patchLength(out, ptr);
		}
		// The fixed count and the position from writeLengthPlaceholder are supplied together here.
		writeFieldGroup(out, fieldAmount, fieldAmountPtr, index);

		return index + 1;
	}

	
}
