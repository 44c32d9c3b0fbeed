/*
 * Encodes and decodes messages framed as a 2-byte type id, then a header byte whose low 3 bits
 * give the type, then fields that subclasses write through writeFields and read through
 * readFields. To build a field, a subclass reserves a count byte or a 6-byte field header, writes
 * the content, and then fills in the count or length in place. Fields that were read but not
 * handled are kept as ExtraField entries. writeExtraFields writes them back when the message is
 * encoded again. Whole objects go through one shared static ObjectSerializer.
 */
package app.serial.reader;

import app.codec2.Serializer;
import codec4.Encodable;
import app.common.BufferWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.BaseRuntimeException;
import serialization.ObjectSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public abstract class BaseMessage implements BufferWriter, Encodable {
	/**
	 * True when assertions are disabled for this class. It is the left operand of the asserts
	 * below, so each condition is checked only when assertionsOff is false.
	 */
	public static final boolean assertionsOff = !BaseMessage.class.desiredAssertionStatus();

	protected static final Logger LOG = LoggerFactory.getLogger(BaseMessage.class);

	/**
	 * Fields that were read but not handled by the subclass, in the order read. Stays null until
	 * the first one is kept.
	 */
	protected ArrayList<ExtraField> extraFields;

	@Override
	public void readFrom(ByteBuffer data) {
		byte header = readHeader(data);
		// The upper 5 bits of the header hold the expected field count, where 0 means no check.
		// For example, header 0x11 gives type 1 and count 2.
		int type = header & 7;
		assert type == 1;
		// readFields returns the number of fields it read, which is compared against the count
		// from the header.
		int size = readFields(data);
		int fCount = header >> 3;

		assert fCount == 0 || size == fCount;
	}

	/**
	 * Consumes 3 bytes: a 2-byte type id that must equal getTypeId(), then a header byte whose low 3
	 * bits are the type.
	 */
	final protected byte readHeader(ByteBuffer data) {
		short len = data.getShort();
		assert assertionsOff || len == getTypeId() : "Wrong type. We wanted to deserialize a " + len + " but got a " + getTypeId();
		byte header = data.get();
		byte type = (byte) (header & 7);
		// Which types are allowed is decided by isValidType, which subclasses can widen.
		assert assertionsOff || isValidType(type) : type;
		return header;
	}

	/**
	 * Types 1 and 3 are accepted here; EncryptedMessage also accepts 2.
	 */
	protected boolean isValidType(byte type) {
		return type == 1 || type == 3;
	}

	/**
	 * Writes a 4-byte big-endian length, one byte of value 2, and then the serialized object. The
	 * length also counts the 4 length bytes and the marker byte, so a 100-byte payload gives 105.
	 * The finally block closes the stream even when serialization throws.
	 */
	public final void writeToFile(File file) throws IOException {
		FileOutputStream stream = new FileOutputStream(file);
		try {
			byte[] serialize = BaseMessage.serializer.serialize(this);

			byte[] size = new byte[4];
			ByteBuffer sizeW = ByteBuffer.wrap(size);
			sizeW.putInt(serialize.length + 1 + 4);

			stream.write(size);
			stream.write(2);
			stream.write(BaseMessage.serializer.serialize(this));
		} finally {
			stream.close();
		}
	}

	/**
	 * Serializes a message starting with the current position.
	 */
	@Override
	public void toBytes(ByteBuffer buffer) {
		// The type id goes first and must be non-zero.
		short len = getTypeId();
		assert assertionsOff || len != 0;
		buffer.putShort(len);
		int headerPos = buffer.position();
		final byte startHeader = (byte) 1;
		// Header byte 1 means type 1 with zero in the count bits, so readFrom skips the field
		// count check.
		buffer.put(startHeader);

		writeFields(buffer);
	}

	/**
	 * One serializer instance shared by all messages, used by deserialize and writeToFile.
	 */
	private static final ObjectSerializer serializer = new ObjectSerializer();

	/**
	 * Reads one object with the shared serializer. An object that is not a BaseMessage raises
	 * ClassCastException.
	 */
	public static BaseMessage deserialize(ByteBuffer buffer) {
		return (BaseMessage) serializer.readObject(buffer);
	}

	// deserialize under the names that message classes call it by.

	public static BaseMessage read(ByteBuffer buffer) {
		return deserialize(buffer);
	}

	public static BaseMessage readObject(ByteBuffer buffer) {
		return deserialize(buffer);
	}

	public static BaseMessage readMessage(ByteBuffer buffer) {
		return deserialize(buffer);
	}

	public int writeFields(ByteBuffer buffer) {
		return 1;
	}

	/**
	 * Subclasses override both hooks to write and read their own fields. readFrom compares the
	 * value returned by readFields with the count in the header.
	 */
	@Override
	public int readFields(ByteBuffer buffer) {
		return 1;
	}

	@Override
	public abstract short getTypeId();

	/**
	 * Writes one zero byte as a placeholder for a field count and returns its position. writeField
	 * later fills it in through writeByteAt.
	 */
	protected static int writeLengthPlaceholder(ByteBuffer buffer) {
		int position = buffer.position();
		buffer.put((byte) 0);
		return position;
	}

	/**
	 * Writes a 6-byte field header: a zero short for the length, then the given int. It returns
	 * the start position so that patchLength can fill in the short.
	 */
	protected static int writeHeaderPlaceholder(ByteBuffer buffer, int field) {
		int position = buffer.position();
		buffer.putShort((byte) 0);
		buffer.putInt(field);
		return position;
	}

	/**
	 * @param startPosition
	 *            the position where to write the length info.
	 */
	protected final void patchLength(ByteBuffer buffer, int startPosition) {
		// The length leaves out the 6-byte header. For example, start 10 and position 26 give 10
		// bytes of content.
		int length = buffer.position() - startPosition - 2 - 4;
		if (length <= Short.MAX_VALUE) {
			buffer.putShort(startPosition, (short) length);
		} else {
			// A length above Short.MAX_VALUE is stored as the negated number of 256-byte blocks,
			// and the position then moves to a block boundary. For example, length 40000 gives
			// factor 156, so -156 is stored, and the position becomes start + 10 + 157 * 256,
			// which is start + 40202, past the content end at start + 40006.
			int factor = length >> 8;// division
			if (factor <= Short.MAX_VALUE) {
				buffer.putShort(startPosition, (short) (-factor));
				factor++;
				int wantedPosition = startPosition + 2 + 4 + 4 + (factor << 8);
				// The negated block count has already been written at this point. The position
				// itself is not moved beyond the limit.
				if (wantedPosition > buffer.limit()) {
					throw new BufferOverflowException();
				}
				assert assertionsOff || wantedPosition > buffer.position();
				((Buffer) buffer).position(wantedPosition);
			} else {
				// Beyond a factor of Short.MAX_VALUE, the length cannot be stored.
				throw new IllegalStateException(this + " is longer than 6 MB which is not supported. " + factor);
			}
		}
	}

	/**
	 * Writes one byte at an absolute position and then restores the old position, so writing
	 * continues where it left off.
	 */
	protected static void writeByteAt(ByteBuffer buffer, int position, byte value) {
		int old = buffer.position();
		((Buffer) buffer).position(position);
		buffer.put(value);
		((Buffer) buffer).position(old);
	}

	/**
	 * The byte argument is the starting count and the int argument is the tag. Non-optional extra
	 * fields with that tag are appended, and the resulting count is stored in the placeholder at
	 * position.
	 */
	protected final void writeField(ByteBuffer buffer, byte idx, int position, int size) {
		byte remaining = writeExtraFields(buffer, idx, size, false);
		writeByteAt(buffer, position, remaining);
	}

	// The same helpers under the names that message classes call them by.

	protected static int beginField(ByteBuffer buffer, int tag) {
		return writeHeaderPlaceholder(buffer, tag);
	}

	protected final void endField(ByteBuffer buffer, int mark) {
		patchLength(buffer, mark);
	}

	protected final void finishField(ByteBuffer buffer, int mark) {
		patchLength(buffer, mark);
	}

	/**
	 * Each of these helpers reserves a one-byte count placeholder. The position it returns is
	 * later passed to one of the finishing helpers below.
	 */
	protected static int beginFieldGroup(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	protected static int reserveFieldCount(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	protected static int beginFields(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	protected static int beginSection(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	protected static int startHeader(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	protected static int computeHeaderSize(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	protected static int beginRecord(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	/**
	 * Each of these helpers finishes a group through writeField, which appends the kept extra
	 * fields and stores the count.
	 */
	protected final void finishFields(ByteBuffer buffer, byte count, int position, int level) {
		writeField(buffer, count, position, level);
	}

	protected final void endFields(ByteBuffer buffer, byte count, int position, int level) {
		writeField(buffer, count, position, level);
	}

	protected final void endSection(ByteBuffer buffer, byte count, int position, int level) {
		writeField(buffer, count, position, level);
	}

	protected final void finishHeader(ByteBuffer buffer, byte count, int position, int level) {
		writeField(buffer, count, position, level);
	}

	protected final void writeHeader(ByteBuffer buffer, byte count, int position, int level) {
		writeField(buffer, count, position, level);
	}

	protected final void writeDataFieldGroup(ByteBuffer buffer, byte count, int position, int level) {
		writeField(buffer, count, position, level);
	}

	protected final void writeFieldCount(ByteBuffer buffer, byte count, int position, int level) {
		writeField(buffer, count, position, level);
	}

	protected final void writeRecordHeader(ByteBuffer buffer, byte count, int position, int level) {
		writeField(buffer, count, position, level);
	}

	/**
	 * Each of these helpers keeps a field's raw bytes through addExtraField. The second argument
	 * is the number of bytes copied, the third becomes the stored length, and the fourth becomes
	 * the tag.
	 */
	protected final void skipUnknownField(ByteBuffer buffer, int length, int tag, int level) {
		addExtraField(buffer, length, tag, level);
	}

	protected final void readField(ByteBuffer buffer, int length, int tag, int level) {
		addExtraField(buffer, length, tag, level);
	}

	protected final void skipField(ByteBuffer buffer, int length, int tag, int level) {
		addExtraField(buffer, length, tag, level);
	}

	protected final void readUnknownField(ByteBuffer buffer, int length, int tag, int level) {
		addExtraField(buffer, length, tag, level);
	}

	/**
	 * Each of these helpers checks, after a field has been read, that the buffer position matches
	 * the field's declared length, using readExtraField.
	 */
	protected final void checkFieldEnd(ByteBuffer buffer, int start, int length, int tag) {
		readExtraField(buffer, start, length, tag);
	}

	protected final void endField(ByteBuffer buffer, int start, int length, int tag) {
		readExtraField(buffer, start, length, tag);
	}

	protected final void finishField(ByteBuffer buffer, int start, int length, int tag) {
		readExtraField(buffer, start, length, tag);
	}

	/** writeField, returning the level it was given. */
	protected final int writeFieldGroup(ByteBuffer buffer, byte idx, int position, int size) {
		writeField(buffer, idx, position, size);
		return size;
	}

	/**
	 * Copies all fields with the given index from the extra fields *this* instance has read.
	 */
	protected final byte writeExtraFields(ByteBuffer buffer, byte remaining, int idx, boolean optionalField) {
		// Each matching entry is written again with a fresh 6-byte header that carries its stored
		// length as the int, and the short is patched from the bytes actually written. Entries
		// keep the order in which they were read.
		if (extraFields != null) {
			for (ExtraField efield : extraFields) {
				if (efield.tag == idx && efield.optional == optionalField) {
					remaining++;
					int lengthPosition = writeHeaderPlaceholder(buffer, efield.length);
					buffer.put(efield.data);
					patchLength(buffer, lengthPosition);
				}
			}
		}
		return remaining;
	}

	/**
	 * For use on deserialization.
	 */
	protected final void addExtraField(ByteBuffer buffer, int len, int length, int idx) {
		// The ExtraField is built, and its bytes consumed, even when shouldKeep rejects it, so the
		// buffer always moves past the field.
		ExtraField efield = new ExtraField(buffer, len, length, idx);
		if (shouldKeep(length)) {
			if (extraFields == null) {
				extraFields = new ArrayList<ExtraField>();
			}
			extraFields.add(efield);
		}
	}

	/**
	 * Hook that lets subclasses drop fields. It receives the value stored as the field's length;
	 * the base keeps every field.
	 */
	protected boolean shouldKeep(int length) {
		return true;
	}

	/**
	 * Moves the buffer to the end of a field whose read length differs from its declared length.
	 */
	protected final void readExtraField(ByteBuffer data, int start, int length, int idx) {
		try {
			// For short lengths, if the bytes consumed since start differ from length, a warning
			// is logged (except for one tag value) and the position jumps to start + length. For
			// example, start 20, length 8 and position 25 move to 28. Longer lengths jump to start
			// + length + 5 without any check.
			if (length <= Short.MAX_VALUE) {
				int len = data.position() - start;
				if (len != length) {
					if (idx != -480326002) {
						LOG.warn("Could not deserialize " + idx + " of len " + length + " (" + Integer.toBinaryString(length) + "), read len: " + len + "(" + Integer.toBinaryString(len) + ") in " + this.getClass().getName()
								+ " because of data format error, pos " + data + ", start " + start + ", " + Serializer.describe(data));
					}
					((Buffer) data).position(start + length);
				}
			} else {
				((Buffer) data).position(start + length + 4 + 1);
			}
		} catch (IllegalArgumentException e) {
			// A target position that is negative or past the limit makes position throw
			// IllegalArgumentException, which is rethrown here with the offsets.
			throw new BaseRuntimeException(data + ", " + start + ", " + length + ", " + idx, e);
		}
	}

}
