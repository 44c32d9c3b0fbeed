/*
 * Codec that maps Hash160 values to their byte form and back, reading a Hash160 from a byte array
 * at a given offset.
 */
package serialization;

import app.cache.codec.Codec;
import hashing.Hash160;

public final class ByteArraySerializer implements Codec {

	@Override
	public final Object decode(byte[] bytes, int offset) {
		return new Hash160(bytes, offset);
	}

	@Override
	public final byte[] encode(Object o) {
		return ((Hash160) o).getBytes();
	}

}
