/*
 * Holds the raw bytes, tag and declared length of a field that was read but not handled, so the
 * field can be written back unchanged.
 */
package app.serial.reader;

import app.codec2.Serializer;
import protocol.BaseRuntimeException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class ExtraField {
	public ExtraField(ByteBuffer content, int len, int length, int key) {
		try {
			// The size is checked before the array is allocated. This failure and any other
			// runtime failure, such as a negative size, become a BaseRuntimeException that
			// describes the buffer.
			if (len > content.remaining()) {
				throw new BufferUnderflowException();
			}
			data = new byte[len];
			content.get(data);
			this.tag = key;
			this.length = length;
		} catch (BufferUnderflowException e) {
			throw new BaseRuntimeException("Could not read unknown: " + content + ", " + len + ", " + length + ", " + key + ", "
					+ Serializer.describe(content) + " (buffer underflow)");
		} catch (RuntimeException e) {
			throw new BaseRuntimeException("Could not read unknown: " + content + ", " + len + ", " + length + ", " + key + ", "
					+ Serializer.describe(content));
		}
	}

	public byte[] data;

	public int tag = 0;

	/**
	 * Length of serialized data. Used for message formatting.
	 */
	public int length;

	/**
	 * Set for fields that were read from decrypted data.
	 */
	public boolean optional;
}
