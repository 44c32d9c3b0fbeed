/*
 * Encodes statistics as tagged blocks after the parent's fields: a creation time, a maximum count,
 * two sizes, a depth and an optional title. writeFields always writes the five primitives and adds
 * the title only when non-null, so 5 or 6 blocks result; readFields dispatches each block by tag
 * and passes unknown tags to addExtraField.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class StatsPacket extends AbstractMessage {

	private long createdTime;
	private int maxCount;
	private int sizeX;
	private int sizeY;
	private int depth;
	private String title;

	@Override
	public final short getTypeId() {
		return 2973;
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
				case -596138538: {
					// sizeX and sizeY are both ints under different tags, so swapping the two case
					// labels would transpose them without any error.
					sizeX = Serializer.readInt(in);
					break;
				}
				case 3599307: {
					createdTime = Serializer.readLong(in);
					break;
				}
				case 1411920567: {
					maxCount = Serializer.readInt(in);
					break;
				}
				case -462491850: {
					depth = Serializer.readInt(in);
					break;
				}
				case 2022755108: {
					title = Serializer.readString(in);
					break;
				}
				case 1043319785: {
					sizeY = Serializer.readInt(in);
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

		// Counting from zero per block gives 5 without a title and 6 with one.
		byte fieldAmount = 0;
		 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -596138538);
			Serializer.writeInt(this.sizeX, out);
			patchLength(out, ptr);
		}
 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -462491850);
			Serializer.writeInt(this.depth, out);
			patchLength(out, ptr);
		}
 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 1043319785);
			Serializer.writeInt(this.sizeY, out);
			patchLength(out, ptr);
		}
 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 1411920567);
			Serializer.writeInt(this.maxCount, out);
			patchLength(out, ptr);
		}
if (this.title != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 2022755108);
			Serializer.writeString(this.title, out);
			patchLength(out, ptr);
		}
// createdTime is counted unconditionally because a primitive cannot be null.
fieldAmount++;
		 {
			final int ptr = writeHeaderPlaceholder(out, 3599307);
			Serializer.writeLong(this.createdTime, out);
			patchLength(out, ptr);
		}
		// The final count and the position from writeLengthPlaceholder are supplied together.
		writeFieldGroup(out, fieldAmount, fieldAmountPtr, index);
		return index + 1;
	}

	
}
