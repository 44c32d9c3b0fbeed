/*
 * Encodes a name and three timestamps (begin, end and last seen) as tagged blocks after the
 * parent's fields. writeFields always writes the three longs and writes the name only when
 * non-null, and readFields matches blocks by tag, handing unknown ones to addExtraField.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class TimeRangePacket extends AbstractMessage {

	private String name;
	private long beginTime;
	private long endTime;
	private long lastSeen;

	@Override
	public final short getTypeId() {
		return 2936;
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
				case -734611587: {
					// beginTime and endTime are both longs under different tags, so swapping their
					// case labels would swap the range's ends without any error.
					beginTime = Serializer.readLong(in);
					break;
				}
				case 922060293: {
					lastSeen = Serializer.readLong(in);
					break;
				}
				case -734768633: {
					name = Serializer.readString(in);
					break;
				}
				case 1109068661: {
					endTime = Serializer.readLong(in);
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

		// Ends at 3 when name is null and 4 otherwise.
		byte fieldAmount = 0;
		 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 1109068661);
			Serializer.writeLong(this.endTime, out);
			patchLength(out, ptr);
		}
 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 922060293);
			Serializer.writeLong(this.lastSeen, out);
			patchLength(out, ptr);
		}
if (this.name != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -734768633);
			Serializer.writeString(this.name, out);
			patchLength(out, ptr);
		}
// beginTime is counted before its block regardless of name, keeping the count equal to the blocks
// written.
fieldAmount++;
		 {
			final int ptr = writeHeaderPlaceholder(out, -734611587);
			Serializer.writeLong(this.beginTime, out);
			patchLength(out, ptr);
		}
		writeFieldGroup(out, fieldAmount, fieldAmountPtr, index);

		return index + 1;
	}

	
}
