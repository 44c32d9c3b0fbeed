/*
 * Encodes a timestamp and a one-byte mode as two tagged blocks after the parent's fields. Both are
 * primitives, so writeFields always writes both under a fixed count of 2, and readFields matches
 * them by tag.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class TimedModePacket extends AbstractMessage {

	private long timestamp;
	private byte mode;

	@Override
	public final short getTypeId() {
		return 2956;
	}

	@Override
	public final int readFields(ByteBuffer in) {
		final int index = super.readFields(in);

		final int fieldAmount = in.get();
		for (int i = 0; i < fieldAmount; i++) {
			final int type = Serializer.readFieldType(in);
			final int tag = in.getInt();
			// Position where the value starts, given to readExtraField after each field.
			final int offset = in.position();
			switch (tag) {
				case 108827213: {
					// mode is read and written as a single byte, so any int assigned to it
					// elsewhere must already fit that range.
					mode = Serializer.readByte(in);
					break;
				}
				case 3599307: {
					timestamp = Serializer.readLong(in);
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

		// Constant because neither field can be null; both blocks below are always written.
		final byte fieldAmount = 2;
		 {
			final int ptr = writeHeaderPlaceholder(out, 108827213);
			Serializer.writeByte(this.mode, out);
			patchLength(out, ptr);
		}
 {
			final int ptr = writeHeaderPlaceholder(out, 3599307);
			Serializer.writeLong(this.timestamp, out);
			patchLength(out, ptr);
		}
		writeFieldGroup(out, fieldAmount, fieldAmountPtr, index);

		return index + 1;
	}

	
}
