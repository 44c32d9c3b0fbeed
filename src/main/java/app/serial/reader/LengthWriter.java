/*
 * Hands the buffer passed to toBytes, together with the outer buffer, to computeLength, and stores
 * the returned value in out[0].
 */
package app.serial.reader;

import app.common.BufferWriter;

import java.nio.ByteBuffer;

final class LengthWriter implements BufferWriter {
	final EncryptedMessage owner;
	private final int[] out;
	private final ByteBuffer buffer;

	LengthWriter(EncryptedMessage owner, int[] out, ByteBuffer buffer) {
		this.owner = owner;
		this.out = out;
		this.buffer = buffer;
	}

	@Override
	final public void toBytes(ByteBuffer createCopy) {
		out[0] = owner.computeLength(buffer, createCopy);
	}
}
