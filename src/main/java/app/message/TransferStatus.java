/*
 * TransferStatus describes a transfer with five long values (length, offset, sequence, start time
 * and base time), two ints (priority and port) and a protocol byte, under type id 2962.
 * writeFields always emits all eight as tagged entries. readFields restores whichever ids it
 * finds, so an absent entry leaves that field at its previous value.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class TransferStatus extends AbstractMessage {

	public TransferStatus() {
	}

	@Override
	public final short getTypeId() {
		return 2962;
	}

	/**
	 * No constructor sets these, so they stay 0 until readFields assigns them.
	 */
	private long length, offset, sequence, startTime, baseTime;
	private int priority, port;
	private byte protocol;

	@Override
	public final int readFields(ByteBuffer buff) {
		int index = super.readFields(buff);
		byte fieldCount = buff.get();
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			switch (field) {
			case -892481550: // protocol
				// protocol is the only byte-sized field and uses readByte, matching writeByte on
				// the write side.
				protocol = Serializer.readByte(buff);
				break;
			case 97434231: // port
				port = Serializer.readInt(buff);
				break;
			case -1897185151: // length
				length = Serializer.readLong(buff);
				break;
			case -1268966290: // startTime
				startTime = Serializer.readLong(buff);
				break;
			case 825312327: // priority
				priority = Serializer.readInt(buff);
				break;
			case -1992012396: // baseTime
				baseTime = Serializer.readLong(buff);
				break;
			case 3530753: // offset
				offset = Serializer.readLong(buff);
				break;
			case 3599307: // sequence
				sequence = Serializer.readLong(buff);
				break;
			default:
				addExtraField(buff, extLen, field, index);
			}
			// Runs after each entry, with the mark taken just after the id and the declared
			// length, whether the id was known or not.
			readExtraField(buff, mark, extLen, field);
		}
		return index + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buff) {
		int index = super.writeFields(buff);
		byte fieldCount = 0;
		// Entries go out in an order unrelated to the declaration; readFields does not depend on
		// it because it dispatches on each entry's id.
		int mark = writeLengthPlaceholder(buff);
		final int len1 = writeHeaderPlaceholder(buff, -1992012396);
		Serializer.writeLong(baseTime, buff);
		patchLength(buff, len1);
		fieldCount++;
		final int len2 = writeHeaderPlaceholder(buff, 97434231);
		Serializer.writeInt(port, buff);
		patchLength(buff, len2);
		fieldCount++;
		final int len3 = writeHeaderPlaceholder(buff, -1268966290);
		Serializer.writeLong(startTime, buff);
		patchLength(buff, len3);
		fieldCount++;
		final int len4 = writeHeaderPlaceholder(buff, 825312327);
		Serializer.writeInt(priority, buff);
		patchLength(buff, len4);
		fieldCount++;
		final int len5 = writeHeaderPlaceholder(buff, 3530753);
		Serializer.writeLong(offset, buff);
		patchLength(buff, len5);
		fieldCount++;
		final int len6 = writeHeaderPlaceholder(buff, -1897185151);
		Serializer.writeLong(length, buff);
		patchLength(buff, len6);
		fieldCount++;
		final int len7 = writeHeaderPlaceholder(buff, -892481550);
		Serializer.writeByte(protocol, buff);
		patchLength(buff, len7);
		fieldCount++;
		final int len8 = writeHeaderPlaceholder(buff, 3599307);
		Serializer.writeLong(sequence, buff);
		patchLength(buff, len8);
		fieldCount++;
		// All eight entries are unconditional, so fieldCount is 8 when it is handed over.
		writeFieldGroup(buff, fieldCount, mark, index);
		return index + 1;
	}

}
