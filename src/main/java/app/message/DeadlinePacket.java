/*
 * Encodes a deadline, a priority and a description as tagged blocks following the parent's fields.
 * writeFields always writes the two numbers and writes the description only when it is non-null,
 * while readFields assigns whatever tags it finds and passes unknown ones to addExtraField.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class DeadlinePacket extends AbstractMessage {

	private int priority;
	/**
	 * Package-private and starts as "not set", so a fresh instance writes this block; it is
	 * skipped only when set to null.
	 */
	String description = "not set";
	private long deadline;

	@Override
	public final short getTypeId() {
		return 2906;
	}

	@Override
	public final int readFields(ByteBuffer in) {
		final int index = super.readFields(in);

		final int fieldAmount = in.get();
		for (int i = 0; i < fieldAmount; i++) {
			final int type = Serializer.readFieldType(in);
			final int tag = in.getInt();
			final int offset = in.position();
			switch (tag) {
				case -266666762: {
					description = Serializer.readString(in);
					break;
				}
				case 1330420718: {
					deadline = Serializer.readLong(in);
					break;
				}
				case 1449750260: {
					priority = Serializer.readInt(in);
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

		// The count starts at zero and is raised per block, giving 2 when description is null and
		// 3 otherwise.
		byte fieldAmount = 0;
		 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 1330420718);
			Serializer.writeLong(this.deadline, out);
			patchLength(out, ptr);
		}
if (this.description != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -266666762);
			Serializer.writeString(this.description, out);
			patchLength(out, ptr);
		}
fieldAmount++;
		 {
			final int ptr = writeHeaderPlaceholder(out, 1449750260);
			Serializer.writeInt(this.priority, out);
			patchLength(out, ptr);
		}
		// The final count and the position reserved by writeLengthPlaceholder are supplied
		// together here.
		writeFieldGroup(out, fieldAmount, fieldAmountPtr, index);

		return index + 1;
	}

	
}
