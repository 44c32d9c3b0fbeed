/*
 * Encodes a slot number and an expiry time as two tagged blocks after the parent's fields. Both
 * are primitives, so writeFields always writes both, and readFields matches them by tag, sending
 * unknown tags to addExtraField.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class SlotExpiryPacket extends AbstractMessage {

	private int slot;
	private long expiry;

	@Override
	public final short getTypeId() {
		return 2949;
	}

	@Override
	public final int readFields(ByteBuffer in) {
		final int index = super.readFields(in);

		final int fieldAmount = in.get();
		for (int i = 0; i < fieldAmount; i++) {
			final int type = Serializer.readFieldType(in);
			final int tag = in.getInt();
			// Position where the value starts, given to readExtraField for every field.
			final int offset = in.position();
			switch (tag) {
				case 3530753: {
					slot = Serializer.readInt(in);
					break;
				}
				case 3599307: {
					// expiry reuses a tag that other classes assign to their own long fields; the
					// meaning is local to this class.
					expiry = Serializer.readLong(in);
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

		// Must equal the number of blocks below, because readFields loops exactly this many
		// times.
		final byte fieldAmount = 2;
		 {
			final int ptr = writeHeaderPlaceholder(out, 3530753);
			Serializer.writeInt(this.slot, out);
			patchLength(out, ptr);
		}
 {
			final int ptr = writeHeaderPlaceholder(out, 3599307);
			Serializer.writeLong(this.expiry, out);
			patchLength(out, ptr);
		}
		// The constant count and the reserved position are supplied together here.
		writeFieldGroup(out, fieldAmount, fieldAmountPtr, index);

		return index + 1;
	}

	
}
