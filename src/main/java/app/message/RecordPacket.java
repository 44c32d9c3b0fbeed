/*
 * Encodes a record key, a revision and a payload string as tagged blocks after the parent's
 * fields. The three-argument constructor fills all three for sending, while readFields assigns
 * fields by tag from a stream.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class RecordPacket extends AbstractMessage {
	
	private long recordKey;
	private long revision;
	private String payload;

	/**
	 * Parameter names differ from the fields: hash goes to recordKey, targetName to payload and
	 * level to revision.
	 */
	public RecordPacket(long hash, String targetName, long level) {
		super(false);
		this.recordKey = hash;
		this.payload = targetName;
		this.revision = level;
	}

	@Override
	public final short getTypeId() {
		return 2922;
	}
	
	/**
	 * Until readFields or the other constructor sets payload, writeFields writes only the two
	 * longs.
	 */
	public RecordPacket() {}
	
	@Override
	public final int readFields(ByteBuffer in) {
		final int index = super.readFields(in);

		final int fieldAmount = in.get();
		for (int i = 0; i < fieldAmount; i++) {
			final int type = Serializer.readFieldType(in);
			final int tag = in.getInt();
			final int offset = in.position();
			switch (tag) {
				case 1069376125: {
					recordKey = Serializer.readLong(in);
					break;
				}
				// revision's tag matches one other classes use for other longs; only this switch
				// decides which field it sets here.
				case 1330420718: {
					revision = Serializer.readLong(in);
					break;
				}
				case 957831062: {
					payload = Serializer.readString(in);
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

		// The count is 2 when payload is null and 3 otherwise, since both longs are always
		// written.
		byte fieldAmount = 0;
		 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 1069376125);
			Serializer.writeLong(this.recordKey, out);
			patchLength(out, ptr);
		}
if (this.payload != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 957831062);
			Serializer.writeString(this.payload, out);
			patchLength(out, ptr);
		}
// revision is counted before its block regardless of payload, keeping the count equal to the
// blocks written.
fieldAmount++;
		 {
			final int ptr = writeHeaderPlaceholder(out, 1330420718);
			Serializer.writeLong(this.revision, out);
			patchLength(out, ptr);
		}
		writeFieldGroup(out, fieldAmount, fieldAmountPtr, index);

		return index + 1;
	}

	
}
