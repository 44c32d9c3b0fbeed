/*
 * Holds an amount, a ConsumerState and a nested Quota, and moves them to and from a ByteBuffer as
 * numbered fields after the superclass's fields. readFields dispatches on each field's number, so
 * fields can arrive in any order. writeFields always writes the amount and writes the two object
 * fields only when they are non-null.
 */
package consumer;

import app.serial.reader.BaseMessage;
import app.codec2.Serializer;
import java.nio.ByteBuffer;
import quota.Quota;

public final class ConsumerStatus extends BaseMessage {

	private long amount;

	private ConsumerState state;

	private Quota quot;

	/**
	 * @see BaseMessage#getTypeId()
	 */
	@Override
	public final short getTypeId() {
		return 8350;
	}

	@Override
	public final int readFields(final ByteBuffer buf) {
		int currentIndex = super.readFields(buf);
		// The field count is one signed byte, matching the byte counter that writeFields passes to
		// writeFieldGroup.
		final int fieldCount = buf.get();

		for (int i = 0; i < fieldCount; i++) {
			final int info = Serializer.readFieldInfo(buf);
			final int fieldNum = buf.getInt();
			final int endOfBufferIndex = buf.position();

			switch(fieldNum) {

				case -1497584183:
					this.quot = (Quota) BaseMessage.deserialize(buf);
					break;

				case 1799269645:
					this.amount = Serializer.readLong(buf);
					break;

				case 1935155893:
					// An unknown state code leaves state null, so a later writeFields omits the
					// state field.
					this.state = ConsumerState.readFrom(buf);
					break;

				default:
					addExtraField(buf, info, fieldNum, currentIndex);
			}

			// Runs after every field, known or not, with the position just past the field number.
			readExtraField(buf, endOfBufferIndex, info, fieldNum);

		}

		// Each class level adds one to the index its superclass returned.
		return currentIndex + 1;
	}

	@Override
	public final int writeFields(final ByteBuffer buf) {
		final int currentIndex = super.writeFields(buf);
		byte f = 0;
		final int sizeIndex = writeLengthPlaceholder(buf);

		if(this.quot != null) {
			f++;
			int endIdx = writeHeaderPlaceholder(buf, -1497584183);
			this.quot.toBytes(buf);
			patchLength(buf, endIdx);
		}

		if(this.state != null) {
			f++;
			int endIdx = writeHeaderPlaceholder(buf, 1935155893);
			this.state.writeTo(buf);
			patchLength(buf, endIdx);
		}

		// The amount has no null case, so the count is between 1 and 3: one here plus one for each
		// of quot and state that is set.
		f++;
		int endIdx = writeHeaderPlaceholder(buf, 1799269645);
		Serializer.writeLong(this.amount, buf);
		patchLength(buf, endIdx);

		writeFieldGroup(buf, f, sizeIndex, currentIndex);

		return currentIndex + 1;
	}

}
