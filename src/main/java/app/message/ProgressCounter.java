/*
 * ProgressCounter tracks bytes read and written on a channel, plus a sample count, under type id
 * 2959. The full constructor seeds one sample, and accumulate adds later deltas and bumps the
 * count. writeFields and readFields carry all six fields as id-tagged entries after the superclass
 * fields.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class ProgressCounter extends AbstractMessage {

	public ProgressCounter() {
	}

	/**
	 * sampleCount starts at 1 here and grows by one per accumulate. The no-arg constructor leaves
	 * it 0 until readFields sets it.
	 */
	public ProgressCounter(int channel, byte kind, byte flags, int bytesRead,
			final int bytesWritten) {
		super(true);
		this.channel = channel;
		this.kind = kind;
		this.flags = flags;
		this.bytesRead = bytesRead;
		this.bytesWritten = bytesWritten;
		this.sampleCount = 1;
	}

	/**
	 * Adds both deltas and counts one more sample; negative deltas are accepted. Starting from
	 * bytesRead 100, bytesWritten 40 and sampleCount 1, accumulate(50, 10) gives 150, 50 and 2.
	 * The sums are plain int arithmetic and wrap past Integer.MAX_VALUE.
	 */
	public final void accumulate(final int bytesReadAddition,
			final int bytesWriteAddition) {
		this.bytesRead += bytesReadAddition;
		this.bytesWritten += bytesWriteAddition;
		this.sampleCount++;
	}

	public final int getBytesRead() {
		return bytesRead;
	}

	public final int getBytesWritten() {
		return bytesWritten;
	}

	/**
	 * Reflects the constructor plus later accumulate calls, or whatever value readFields last
	 * assigned.
	 */
	public final int getSampleCount() {
		return sampleCount;
	}

	@Override
	public final short getTypeId() {
		return 2959;
	}

	private int channel;
	/**
	 * These three are the only fields with getters and the only ones accumulate changes; channel,
	 * kind and flags stay fixed after construction or decoding.
	 */
	private int bytesWritten, sampleCount, bytesRead;
	private byte kind, flags;

	@Override
	public final int readFields(ByteBuffer buff) {
		int index = super.readFields(buff);
		byte fieldCount = buff.get();
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			switch (field) {
			case -1825908451: // kind
				kind = Serializer.readByte(buff);
				break;
			case -1405813184: // bytesRead
				bytesRead = Serializer.readInt(buff);
				break;
			case 94851343: // sampleCount
				sampleCount = Serializer.readInt(buff);
				break;
			case -1443801150: // channel
				channel = Serializer.readInt(buff);
				break;
			case -873093151: // flags
				flags = Serializer.readByte(buff);
				break;
			case -371836260: // bytesWritten
				bytesWritten = Serializer.readInt(buff);
				break;
			default:
				addExtraField(buff, extLen, field, index);
			}
			readExtraField(buff, mark, extLen, field);
		}
		return index + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buff) {
		int index = super.writeFields(buff);
		byte fieldCount = 0;
		// Six entries are written with no condition, so fieldCount is always 6 when it reaches
		// writeFieldGroup.
		int mark = writeLengthPlaceholder(buff);
		final int len1 = writeHeaderPlaceholder(buff, -371836260);
		Serializer.writeInt(bytesWritten, buff);
		patchLength(buff, len1);
		fieldCount++;
		final int len2 = writeHeaderPlaceholder(buff, -1405813184);
		Serializer.writeInt(bytesRead, buff);
		patchLength(buff, len2);
		fieldCount++;
		final int len3 = writeHeaderPlaceholder(buff, 94851343);
		Serializer.writeInt(sampleCount, buff);
		patchLength(buff, len3);
		fieldCount++;
		final int len4 = writeHeaderPlaceholder(buff, -1443801150);
		Serializer.writeInt(channel, buff);
		patchLength(buff, len4);
		fieldCount++;
		final int len5 = writeHeaderPlaceholder(buff, -873093151);
		// kind and flags use the byte writer, matching readByte on the read side.
		Serializer.writeByte(flags, buff);
		patchLength(buff, len5);
		fieldCount++;
		final int len6 = writeHeaderPlaceholder(buff, -1825908451);
		Serializer.writeByte(kind, buff);
		patchLength(buff, len6);
		fieldCount++;
		writeFieldGroup(buff, fieldCount, mark, index);
		return index + 1;
	}

}
