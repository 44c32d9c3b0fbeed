/*
 * Encodes a retry count, a reason and two boolean flags as tagged blocks after the parent's
 * fields, and is marked deprecated. writeFields writes the reason only when non-null and the other
 * three always; readFields dispatches each block by tag, so block order is free.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

@Deprecated
public final class LegacyRetryPacket extends AbstractMessage {

	private int retries;
	private String reason;
	private boolean forced;
	private boolean silent;

	@Override
	public final short getTypeId() {
		return 2946;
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
				case -1443801150: {
					retries = Serializer.readInt(in);
					break;
				}
				case -1147692044: {
					reason = Serializer.readString(in);
					break;
				}
				case -427815476: {
					// silent and forced are read under different tags, so swapping the case labels
					// would silently exchange the two flags.
					silent = Serializer.readBoolean(in);
					break;
				}
				case -1454758812: {
					forced = Serializer.readBoolean(in);
					break;
				}
				default:
					// Unknown tags are passed on with the parent's index rather than rejected.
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

		// Ends at 3 when reason is null and 4 otherwise.
		byte fieldAmount = 0;
		if (this.reason != null) {
			fieldAmount++;
			// The reason uses the same tag that other classes use for other string fields; this is
			// fine because each readFields only interprets its own blocks.
			final int ptr = writeHeaderPlaceholder(out, -1147692044);
			Serializer.writeString(this.reason, out);
			patchLength(out, ptr);
		}
 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -1443801150);
			Serializer.writeInt(this.retries, out);
			patchLength(out, ptr);
		}
 {
			// The two booleans are written as separate tagged blocks, so each costs its own
			// header.
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -427815476);
			Serializer.writeBoolean(this.silent, out);
			patchLength(out, ptr);
		}
		 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -1454758812);
			Serializer.writeBoolean(this.forced, out);
			patchLength(out, ptr);
		}
		writeFieldGroup(out, fieldAmount, fieldAmountPtr, index);

		return index + 1;
	}

	
}
