/*
 * Encodes a label, an active flag and a source time as tagged blocks after the parent's fields.
 * writeFields skips the label when it is null but always writes the flag and the long, and
 * readFields fills fields by tag, handing unknown tags to addExtraField.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class LabelActivePacket extends AbstractMessage {

	private String label;
	private boolean active;
	private long sourceTime;

	@Override
	public final short getTypeId() {
		return 2958;
	}

	@Override
	public final int readFields(ByteBuffer in) {
		final int index = super.readFields(in);

		final int fieldAmount = in.get();
		for (int i = 0; i < fieldAmount; i++) {
			final int type = Serializer.readFieldType(in);
			final int tag = in.getInt();
			// Value start position, handed to readExtraField after the switch for every field.
			final int offset = in.position();
			switch (tag) {
				case -1422950858: {
					label = Serializer.readString(in);
					break;
				}
				case 3599307: {
					// The same tag value appears in other message classes for other fields; tags
					// are interpreted only within this class's readFields.
					sourceTime = Serializer.readLong(in);
					break;
				}
				case 3568542: {
					active = Serializer.readBoolean(in);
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

		// The count ends at 2 without a label and 3 with one.
		byte fieldAmount = 0;
		if (this.label != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -1422950858);
			Serializer.writeString(this.label, out);
			patchLength(out, ptr);
		}
		 {
			// active and sourceTime are primitives, so both blocks are written every time.
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 3568542);
			Serializer.writeBoolean(this.active, out);
			patchLength(out, ptr);
		}
 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 3599307);
			Serializer.writeLong(this.sourceTime, out);
			patchLength(out, ptr);
		}
		writeFieldGroup(out, fieldAmount, fieldAmountPtr, index);


		return index + 1;
	}

	
}
